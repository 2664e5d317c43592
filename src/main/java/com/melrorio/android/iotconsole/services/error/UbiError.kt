/*
 * Defines a closed set of failure cases for the app as one throwable type, so any of them can be
 * thrown, caught and matched exhaustively in a `when`. Cases with nothing to report are singleton
 * data objects, and cases needing context are data classes holding a reason text or typed fields.
 * Callers turn any case into display text with message(context), which puts a "[code]" prefix in
 * front of the description for every case except ServerError and UnknownHostException.
 */
package com.melrorio.android.iotconsole.services.error

import android.content.Context
import java.net.URL
import org.json.JSONObject

/**
 * Being sealed limits subclasses to this module and package, so a `when` over UbiError needs no
 * else branch. The no-argument Exception constructor leaves Throwable.message null, so readable
 * text comes only from message(context).
 */
sealed class UbiError : Exception() {
    /**
     * Data objects are singletons, so they compare by identity and print as their own name. That
     * lets `when` match them without `is`.
     */
    data object AsyncCancelled : UbiError()
    data object AsyncFinished : UbiError()
    data object AsyncTimeout : UbiError()

    data object AuthInfoEmpty : UbiError()

    /**
     * In reason-carrying cases, equals and hashCode include reason. Two ApDeviceConnectFailed
     * values with different texts are therefore unequal.
     */
    data class ApDeviceConnectFailed(val reason: String) : UbiError()
    data class ApDeviceReturnedError(val reason: String) : UbiError()
    data class ApDeviceSendCommandFailed(val reason: String) : UbiError()

    data class BluetoothConnectFailed(val reason: String) : UbiError()
    data object BluetoothConnectTimeout : UbiError()
    data class BluetoothDeviceReturnedError(val reason: String) : UbiError()
    data class BluetoothDiscoverFailed(val reason: String) : UbiError()
    data class BluetoothNotAvailable(val reason: String) : UbiError()
    data class BluetoothSendCommandFailed(val reason: String) : UbiError()
    data object BluetoothTargetNotFound : UbiError()

    data object CameraNotAvailable : UbiError()
    data object CannotDetermineServer : UbiError()
    data object ChannelSensorsNotAvailable : UbiError()
    data object CurrentNetworkSsidNotMatchedExpected : UbiError()

    data object DeviceActivateTimeout : UbiError()
    data class ForcedAppUpdate(val reason: String) : UbiError()
    data object ForcedSignOut : UbiError()

    data class HttpStatusCodeError(val reason: String) : UbiError()
    data object HttpStatusCodeNotFound : UbiError()

    data object IapPending : UbiError()
    data object IapSuccessButDeliverDelayed : UbiError()
    data class IapSuccessButUnverified(val reason: String) : UbiError()
    data object IapUserCancelled : UbiError()

    data object InconsistentData : UbiError()
    data object Invalid2FACode : UbiError()
    data object InvalidAlexa : UbiError()
    data class InvalidAuthentication(val reason: String) : UbiError()
    data object InvalidWechat : UbiError()
    data object InvalidAPNParams : UbiError()
    data class InvalidEmail(val reason: String) : UbiError()
    data object InvalidEthernetParams : UbiError()
    data object InvalidDate : UbiError()
    data object InvalidHttpResponse : UbiError()
    data class InvalidICCID(val reason: String) : UbiError()
    data class InvalidQRCode(val reason: String) : UbiError()
    data object InvalidInput : UbiError()
    data object InvalidLinePush : UbiError()
    data class InvalidMethodToAddHubEntry(val reason: String) : UbiError()
    data object InvalidParams : UbiError()
    data class InvalidPhoneNumber(val reason: String) : UbiError()
    data class InvalidProductProfile(val reason: String) : UbiError()
    data object InvalidSetupDeviceFlowState : UbiError()
    data object InvalidURL : UbiError()
    data object InvalidWiFiParams : UbiError()

    data class MalformedJSONData(val reason: String) : UbiError()
    data object MaxEmailsAllowedExceed : UbiError()
    data object MaxLengthExceed : UbiError()
    data object MaxMobilesAllowedExceed : UbiError()
    data object MediaAndFilesNotAvailable : UbiError()

    data object NoAvailableChannel : UbiError()
    data object NoAvailableChannelField : UbiError()
    data object NoAvailableNetwork : UbiError()
    data object NoAvailableSchedulerPort : UbiError()
    data object NoAvailableTimezone : UbiError()
    data object NoAvailableVirtualFieldKey : UbiError()
    data object NoCurrentNetworkInfo : UbiError()
    data object NoSetupDeviceFlowStateToTransit : UbiError()
    /**
     * NotFound has no detail, while NotFoundFor below records what was missing in its reason.
     */
    data object NotFound : UbiError()
    data class NotFoundFor(val reason: String) : UbiError()

    data object OneTimeCodeInvalid : UbiError()

    data object RecoveryCodeConsumed : UbiError()
    data object RecoveryCodeInvalid : UbiError()
    data object RequestPermissionFailed : UbiError()
    /**
     * Holds the temporary token from the first sign-in step, plus whether a recovery code may be
     * entered in place of a 2FA code.
     */
    data class Require2FACode(val primaryTempToken: String, val allowRecoveryCode: Boolean) : UbiError()
    data object RequireFullAccuracyLocationPermission : UbiError()
    data class RequireOSVersion(val reason: String) : UbiError()
    data object RequireSIMCardActivated : UbiError()
    data object RuleActionsInvalid : UbiError()

    /**
     * The only case with full server context: the request URL, HTTP status, the server's error
     * code and description, and the raw JSON body. Because raw is a data-class property, equality
     * also involves JSONObject, which org.json compares by identity. message(context) matches this
     * case with `is` because it is a class, not an object.
     */
    data class ServerError(val url: URL, val statusCode: Int, val errorCode: String, val desp: String, val raw: JSONObject) : UbiError()
    data class ServerUnavaliable(val reason: String) : UbiError()
    data object SimulatorLimited : UbiError()

    data class UnableSaveToAlbums(val reason: String) : UbiError()
    data class UnableToJoinAP(val reason: String) : UbiError()
    data object UnexpectedDateError : UbiError()
    data class UnexpectedWithMessage(val reason: String) : UbiError()
    data class UnknownDeviceNetworkMode(val reason: String) : UbiError()
    data class UnknownDeviceSetupMethod(val reason: String) : UbiError()
    /**
     * Inside this class, the bare name UnknownHostException means this object, not
     * java.net.UnknownHostException, because only java.net.URL is imported. message(context)
     * relies on that when it leaves off the code prefix.
     */
    data object UnknownHostException : UbiError()
    data class UnsupportedComposedCommand(val reason: String) : UbiError()
    data class UnsupportedServiceForPhoneNumber(val reason: String) : UbiError()
    data object UserCancelled : UbiError()

    data object Unimplemented : UbiError()
    data object WidgetRequireAuthenticationAndTargetChannel : UbiError()

    // Server errors and unknown-host errors are shown without the "[code]" prefix
    fun message(context: Context): String = when (this) {
        is ServerError, UnknownHostException -> pureErrorDescription(context)
        else -> "[$code] ${pureErrorDescription(context)}"
    }
}
