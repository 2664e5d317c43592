/*
 * Turns each UbiError case into user-facing text by giving it a numeric code and looking up a
 * string resource named after that code. `code` maps each subtype to an Int. pureErrorDescription
 * builds the name "Error_<code>", resolves it by name at runtime against the app's package, and
 * formats it, passing the error's reason as an argument where a case carries one. Server errors
 * skip this lookup and go to a shared decoder. In the lookup branches, a missing resource or a
 * failed format returns the bare key instead of throwing.
 */
package com.melrorio.android.iotconsole.services.error

import android.content.Context

/**
 * Call this with a Context whose resources and packageName belong to the app that holds the
 * Error_<code> strings, because the lookup is by name in context.packageName. Each branch reads
 * `code` first to build the key, so the text shown depends only on the number assigned below.
 * Renumbering a case quietly points it at a different resource. The result is a non-null String:
 * the resolved text, the decoder's output for server errors, or the bare key.
 */
fun UbiError.pureErrorDescription(context: Context): String {
    // Binding `this` to `error` lets each branch use smart-cast properties such as reason, desp or
    // raw. This when has no else branch, so it compiles only while every UbiError subtype is
    // listed. Adding a subtype forces a new branch here, and `code` needs one as well.
    return when (val error = this) {
        is UbiError.NotFound -> try {
            // getIdentifier returns 0 when no string named Error_<code> exists, and getString(0)
            // then throws Resources.NotFoundException, which the catch turns into the key itself.
            // For example, NotFound has code 3011, so Error_3011 is read, and if that resource is
            // absent the caller sees the literal text Error_3011. No format argument is passed
            // here, so any placeholder in this resource comes back unexpanded.
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName))
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.Require2FACode -> try {
            // This is the same unformatted lookup as NotFound, keyed on 2000. Unlike most cases
            // below, no reason is supplied.
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName))
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.MalformedJSONData -> try {
            // From here on the reason is passed as a format argument, so getString formats the
            // resource by String.format rules. If Error_3001 contains %s, it receives the reason
            // text, and a resource with no placeholder simply ignores the argument. A placeholder
            // whose conversion does not accept the reason's type throws a formatting exception.
            // The same catch absorbs it and returns Error_3001 without the reason.
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.UnknownDeviceNetworkMode -> try {
            // The fallback drops the reason entirely, so if Error_3013 is missing, whatever detail
            // the caller attached is lost.
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.UnknownDeviceSetupMethod -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.ServerUnavaliable -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.IapSuccessButUnverified -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.NotFoundFor -> try {
            // NotFoundFor is keyed on 3033, not on a number next to NotFound's 3011, so its text
            // lives in Error_3033.
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.UnableSaveToAlbums -> try {
            // The reason given here shows up only if Error_6045 declares a matching placeholder.
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.InvalidProductProfile -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.InvalidQRCode -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.InvalidMethodToAddHubEntry -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.InvalidICCID -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.InvalidAuthentication -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.InvalidEmail -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.InvalidPhoneNumber -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.UnableToJoinAP -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.BluetoothNotAvailable -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.BluetoothConnectFailed -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.BluetoothDeviceReturnedError -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.UnexpectedWithMessage -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.UnsupportedComposedCommand -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.HttpStatusCodeError -> try {
            // The key is the fixed number 6020 for every instance, so the reason argument is the
            // only way per-instance detail reaches the text.
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.BluetoothDiscoverFailed -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.BluetoothSendCommandFailed -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.UnsupportedServiceForPhoneNumber -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.RequireOSVersion -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.ForcedAppUpdate -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.ApDeviceSendCommandFailed -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.ApDeviceConnectFailed -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.ApDeviceReturnedError -> try {
            context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName), error.reason)
        } catch (e: Exception) {
            "Error_${error.code}"
        }
        is UbiError.ServerError -> {
            // Server errors skip the Error_<code> lookup. Their code, 8000, is never used to build
            // a resource name here, and the text is whatever the shared decoder produces from the
            // server's own errorCode, desp and raw fields. No try/catch wraps this call, so
            // anything decode throws reaches the caller.
            UbiServerErrorDecoder.singleton.decode(context, error.errorCode, error.desp, error.raw)
        }
        is UbiError.Unimplemented,
        is UbiError.InvalidURL,
        is UbiError.InvalidDate,
        is UbiError.InvalidHttpResponse,
        is UbiError.HttpStatusCodeNotFound,
        is UbiError.UnexpectedDateError,
        is UbiError.InconsistentData,
        is UbiError.CannotDetermineServer,
        is UbiError.NoAvailableTimezone,
        is UbiError.NoAvailableChannelField,
        is UbiError.NoAvailableSchedulerPort,
        is UbiError.AsyncTimeout,
        is UbiError.AsyncCancelled,
        is UbiError.AsyncFinished,
        is UbiError.UserCancelled,
        is UbiError.InvalidSetupDeviceFlowState,
        is UbiError.NoSetupDeviceFlowStateToTransit,
        is UbiError.SimulatorLimited,
        is UbiError.RequireSIMCardActivated,
        is UbiError.Invalid2FACode,
        is UbiError.WidgetRequireAuthenticationAndTargetChannel,
        is UbiError.NoAvailableVirtualFieldKey,
        is UbiError.CameraNotAvailable,
        is UbiError.MediaAndFilesNotAvailable,
        is UbiError.ChannelSensorsNotAvailable,
        is UbiError.RequestPermissionFailed,
        is UbiError.NoCurrentNetworkInfo,
        is UbiError.RequireFullAccuracyLocationPermission,
        is UbiError.CurrentNetworkSsidNotMatchedExpected,
        is UbiError.BluetoothTargetNotFound,
        is UbiError.InvalidWiFiParams,
        is UbiError.DeviceActivateTimeout,
        is UbiError.InvalidEthernetParams,
        is UbiError.InvalidAPNParams,
        is UbiError.InvalidWechat,
        is UbiError.InvalidAlexa,
        is UbiError.InvalidLinePush,
        is UbiError.AuthInfoEmpty,
        is UbiError.ForcedSignOut,
        is UbiError.NoAvailableChannel,
        is UbiError.NoAvailableNetwork,
        is UbiError.BluetoothConnectTimeout,
        is UbiError.MaxEmailsAllowedExceed,
        is UbiError.MaxMobilesAllowedExceed,
        is UbiError.RuleActionsInvalid,
        is UbiError.MaxLengthExceed,
        is UbiError.IapUserCancelled,
        is UbiError.IapPending,
        is UbiError.IapSuccessButDeliverDelayed,
        is UbiError.RecoveryCodeInvalid,
        is UbiError.RecoveryCodeConsumed,
        is UbiError.OneTimeCodeInvalid,
        is UbiError.InvalidParams,
        is UbiError.InvalidInput,
        is UbiError.UnknownHostException -> {
            // These cases share one branch and none of them passes a format argument. The key
            // still differs per case because `code` gives each one its own number. For example,
            // UnknownHostException reads Error_9000 and UserCancelled reads Error_3019.
            try {
                // Like the first two branches, this calls getString without arguments, so the
                // resource text is returned exactly as stored.
                context.getString(context.resources.getIdentifier("Error_${error.code}", "string", context.packageName))
            } catch (e: Exception) {
                "Error_${error.code}"
            }
        }
    }
}

/**
 * This is the numeric identity of each error. It becomes the suffix of the string resource name,
 * which makes it a contract with the app's resources. The numbers cluster by range: 1001 for the
 * widget case, 2000 to 2002, 3000 to 3022 plus 3033 and 3034, 6001 to 6051, 7000 to 7003, 8000 for
 * server errors, and 9000 and 9002 for the two remaining cases.
 */
val UbiError.code: Int
    get() {
        // This is a when expression with no else, so every subtype must map to a number before the
        // code compiles. No two listed subtypes share a number, which keeps each case on its own
        // resource. Giving a new case an existing number would make both cases show the same text
        // in pureErrorDescription.
        return when (this) {
            is UbiError.WidgetRequireAuthenticationAndTargetChannel -> 1001
            is UbiError.Require2FACode -> 2000
            is UbiError.Invalid2FACode -> 2001
            is UbiError.ServerUnavaliable -> 2002
            is UbiError.InvalidAuthentication -> 6001
            is UbiError.CameraNotAvailable -> 6002
            is UbiError.MediaAndFilesNotAvailable -> 9002
            is UbiError.RequestPermissionFailed -> 6003
            is UbiError.NoCurrentNetworkInfo -> 6004
            is UbiError.RequireFullAccuracyLocationPermission -> 6005
            is UbiError.UnableToJoinAP -> 6006
            is UbiError.CurrentNetworkSsidNotMatchedExpected -> 6007
            is UbiError.InvalidQRCode -> 6008
            is UbiError.BluetoothNotAvailable -> 6009
            is UbiError.BluetoothTargetNotFound -> 6010
            is UbiError.BluetoothConnectFailed -> 6011
            is UbiError.InvalidWiFiParams -> 6012
            is UbiError.BluetoothDeviceReturnedError -> 6013
            is UbiError.DeviceActivateTimeout -> 6014
            is UbiError.InvalidEthernetParams -> 6015
            is UbiError.InvalidAPNParams -> 6016
            is UbiError.UnexpectedWithMessage -> 6017
            is UbiError.AuthInfoEmpty -> 6018
            is UbiError.UnsupportedComposedCommand -> 6019
            is UbiError.HttpStatusCodeError -> 6020
            is UbiError.NoAvailableChannel -> 6021
            is UbiError.NoAvailableNetwork -> 6022
            is UbiError.BluetoothDiscoverFailed -> 6023
            is UbiError.BluetoothSendCommandFailed -> 6024
            is UbiError.InvalidParams -> 6025
            is UbiError.InvalidInput -> 6026
            is UbiError.InvalidProductProfile -> 6027
            is UbiError.ApDeviceSendCommandFailed -> 6028
            is UbiError.ApDeviceConnectFailed -> 6029
            is UbiError.ApDeviceReturnedError -> 6030

            is UbiError.MaxEmailsAllowedExceed -> 6031
            is UbiError.MaxMobilesAllowedExceed -> 6032
            is UbiError.InvalidEmail -> 6033
            is UbiError.InvalidPhoneNumber -> 6034
            is UbiError.UnsupportedServiceForPhoneNumber -> 6035
            is UbiError.InvalidWechat -> 6036
            is UbiError.InvalidAlexa -> 6037
            is UbiError.InvalidLinePush -> 6038

            is UbiError.MaxLengthExceed -> 6039
            is UbiError.RuleActionsInvalid -> 6040
            is UbiError.NoAvailableVirtualFieldKey -> 6041
            is UbiError.ChannelSensorsNotAvailable -> 6042
            is UbiError.RequireOSVersion -> 6043
            is UbiError.NoAvailableSchedulerPort -> 6044
            is UbiError.UnableSaveToAlbums -> 6045
            is UbiError.BluetoothConnectTimeout -> 6046
            is UbiError.InvalidICCID -> 6047
            is UbiError.RecoveryCodeInvalid -> 6048
            is UbiError.RecoveryCodeConsumed -> 6049
            is UbiError.OneTimeCodeInvalid -> 6050
            is UbiError.InvalidMethodToAddHubEntry -> 6051


            is UbiError.IapSuccessButDeliverDelayed -> 7000
            is UbiError.IapSuccessButUnverified -> 7001
            is UbiError.IapUserCancelled -> 7002
            is UbiError.IapPending -> 7003

            is UbiError.ForcedSignOut -> 3000
            is UbiError.MalformedJSONData -> 3001
            is UbiError.InvalidURL -> 3002
            is UbiError.InvalidHttpResponse -> 3003
            is UbiError.HttpStatusCodeNotFound -> 3004
            is UbiError.UnexpectedDateError -> 3005
            is UbiError.NoAvailableTimezone -> 3006
            is UbiError.CannotDetermineServer -> 3007
            is UbiError.NoAvailableChannelField -> 3008
            is UbiError.InvalidSetupDeviceFlowState -> 3009
            is UbiError.NoSetupDeviceFlowStateToTransit -> 3010
            is UbiError.NotFound -> 3011
            is UbiError.SimulatorLimited -> 3012
            is UbiError.UnknownDeviceNetworkMode -> 3013
            is UbiError.UnknownDeviceSetupMethod -> 3014
            is UbiError.InconsistentData -> 3015
            is UbiError.AsyncTimeout -> 3016
            is UbiError.AsyncCancelled -> 3017
            is UbiError.AsyncFinished -> 3018
            is UbiError.UserCancelled -> 3019
            is UbiError.Unimplemented -> 3020
            is UbiError.ForcedAppUpdate -> 3021
            is UbiError.InvalidDate -> 3022
            is UbiError.NotFoundFor -> 3033
            is UbiError.RequireSIMCardActivated -> 3034

            is UbiError.ServerError -> 8000

            is UbiError.UnknownHostException -> 9000
        }
    }
