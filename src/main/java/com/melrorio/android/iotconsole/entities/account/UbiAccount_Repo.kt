/*
 * Account operations built on UbiRemoteService.singleton: companion functions log in, fetch or
 * search accounts, and map the returned JSON through fromJSONObject, while instance functions
 * forward binding, push-key, avatar, timezone and OAuth-status requests. Login takes two phases
 * when the server asks for a second factor. The password overload throws Require2FACode carrying
 * primaryTempToken, and the caller then finishes with one of the other login overloads. Only
 * saveTimezone is a suspend function and moves its request to Dispatchers.IO; the rest call the
 * service directly.
 */
package com.melrorio.android.iotconsole.entities.account

import android.content.Context
import android.graphics.Bitmap

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.remote.account.login
import com.melrorio.android.iotconsole.services.remote.account.loginNextStep
import com.melrorio.android.iotconsole.services.remote.account.getWechatBindingQRData
import com.melrorio.android.iotconsole.services.remote.account.getAccount
import com.melrorio.android.iotconsole.services.remote.account.bindDevicePushKey
import com.melrorio.android.iotconsole.services.remote.account.unbindDevicePushKey
import com.melrorio.android.iotconsole.services.remote.account.uploadAccountAvatar
import com.melrorio.android.iotconsole.services.remote.account.updateAccountTimezone
import com.melrorio.android.iotconsole.services.remote.account.checkOAuthAlexa
import com.melrorio.android.iotconsole.services.remote.account.checkOAuthWechat
import com.melrorio.android.iotconsole.services.remote.account.checkOAuthLine
import com.melrorio.android.iotconsole.services.remote.utils.searchAccount
import com.melrorio.android.iotconsole.services.remote.utils.requestBindingEmailSendCode
import com.melrorio.android.iotconsole.services.remote.utils.requestBindingEmailVerifyCode
import com.melrorio.android.iotconsole.services.remote.utils.requestBindingMobileSendCode
import com.melrorio.android.iotconsole.services.remote.utils.requestBindingMobileVerifyCode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// region - API - Auth/Login
@Throws(UbiError.Require2FACode::class, UbiError.UnexpectedWithMessage::class)
fun UbiAccount.Companion.login(
    context: Context,
    username: String,
    password: String,
    server: UbiServer? = null,
): UbiAccount {
    val loginRes = UbiRemoteService.singleton.login(
        context,
        username,
        password,
        server
    )

    val nextStep = loginRes.nextStep
    // Both the flag and a non-null nextStep are needed to treat the login as unfinished. If the
    // flag is set but nextStep is null, control falls to the account branch below.
    if (loginRes.isRequiredNextStep && nextStep != null) {
        when (nextStep.type) {
            UbiRemoteServiceResponse.Login.NextStep.NextStepType.Use_2FA -> {
                val secondaryMethod = nextStep.secondary
                // The boolean is true only when the secondary method is RecoveryCode, so the
                // caller can pick between the code overload and the recoveryCode/authType
                // overload.
                throw UbiError.Require2FACode(
                    nextStep.primaryTempToken,
                    secondaryMethod == UbiRemoteServiceResponse.Login.NextStep.NextStepMethod.RecoveryCode
                )
            }
            else -> throw UbiError.UnexpectedWithMessage("Unknown next step type: ${nextStep.type}")
        }
    }
    else {
        // No second step is pending here, so a null account is raised as an error instead of being
        // mapped.
        if (loginRes.account == null) throw UbiError.UnexpectedWithMessage("Non-2FA login but server returned null account.")
        return fromJSONObject(loginRes.account!!)
    }
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiAccount.Companion.login(
    context: Context,
    username: String,
    primaryTempToken: String,
    code: String,
    server: UbiServer? = null,
): UbiAccount {
    // This is the second phase after Require2FACode: primaryTempToken comes from that exception
    // and code is the user's 2FA code.
    val loginRes = UbiRemoteService.singleton.loginNextStep(
        context,
        username,
        primaryTempToken,
        code,
        server
    )
    val account = loginRes.account
    if (account == null) throw UbiError.UnexpectedWithMessage("2FA token/code login but server returned null account.")
    return fromJSONObject(account)
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiAccount.Companion.login(
    context: Context,
    username: String,
    primaryTempToken: String,
    recoveryCode: String,
    authType: String,
    server: UbiServer? = null,
): UbiAccount {
    // This overload differs from the code overload only by the extra authType argument, which is
    // passed straight through with the recovery code.
    val loginRes = UbiRemoteService.singleton.loginNextStep(
        context,
        username,
        primaryTempToken,
        recoveryCode,
        authType,
        server
    )
    val account = loginRes.account
    if (account == null) throw UbiError.UnexpectedWithMessage("2FA recoveryCode login but server returned null account.")
    return fromJSONObject(account)
}

fun UbiAccount.getWechatBindingQRData(
    context: Context
): Pair<String, Long> {
    val qrData = UbiRemoteService.singleton.getWechatBindingQRData(context)
    // The result pairs the QR URL with its expiry in seconds, as the server gives them.
    return Pair(qrData.url, qrData.expireSeconds)
}

fun UbiAccount.Companion.get(context: Context): UbiAccount {
    val accountRes = UbiRemoteService.singleton.getAccount(context)
    return fromJSONObject(accountRes.account)
}

// endregion

// region - Account

fun UbiAccount.Companion.searchAccount(context: Context, pattern: String): List<UbiAccount> {
    // Patterns shorter than 4 characters are rejected before any request: "abc" throws
    // InvalidParams, while "abcd" is sent.
    if (pattern.length < 4) throw UbiError.InvalidParams
    val res = UbiRemoteService.singleton.searchAccount(context, pattern)
    
    val users = mutableListOf<UbiAccount>()
    val usersArray = res.users
    val len = usersArray.length()
    // Items are read by index in server order, so an empty array yields an empty list.
    for (i in 0 until len) {
        // Each item is parsed on its own, so one bad entry, for example a non-object, is dropped
        // without losing the rest.
        try {
            val usersItem = usersArray.getJSONObject(i)
            val account = UbiAccount.fromJSONObject(usersItem)
            users.add(account)
        }
        catch (e: Exception) {
            // Entries that cannot be parsed are skipped
        }
        
    }
    return users
}

@Throws(UbiError.InvalidHttpResponse::class, UbiError.InvalidURL::class)
fun UbiAccount.bindEmailSendCode(context: Context, email: String) {
    // This is the first step of email binding; the code the user receives then goes to
    // bindEmailVerifyCode with the same email.
    UbiRemoteService.singleton.requestBindingEmailSendCode(context, email)
}

fun UbiAccount.bindEmailVerifyCode(
    context: Context, email: String, code: String,
) {
    UbiRemoteService.singleton.requestBindingEmailVerifyCode(context, email, code)
}

@Throws(UbiError.InvalidHttpResponse::class, UbiError.InvalidURL::class)
fun UbiAccount.bindMobileSendCode(context: Context, mobile: String) {
    // Mobile binding follows the same send-then-verify order with bindMobileVerifyCode.
    UbiRemoteService.singleton.requestBindingMobileSendCode(context, mobile)
}

fun UbiAccount.bindMobileVerifyCode(
    context: Context, mobile: String, code: String,
) {
    UbiRemoteService.singleton.requestBindingMobileVerifyCode(context, mobile, code)
}

fun UbiAccount.bindDevicePushKey(
    context: Context, pushKey: String, platform: String
) {
    UbiRemoteService.singleton.bindDevicePushKey(context, pushKey, platform)
}

fun UbiAccount.unbindDevicePushKey(
    context: Context, pushKey: String
) {
    UbiRemoteService.singleton.unbindDevicePushKey(context, pushKey)
}

fun UbiAccount.saveAvatar(context: Context, image: Bitmap) {
    UbiRemoteService.singleton.uploadAccountAvatar(context, image)
}

suspend fun UbiAccount.saveTimezone(context: Context, timezone: UbiTimezone, password: String) {
    // userId is checked before any thread switch, so a missing userId throws AuthInfoEmpty without
    // a network call.
    val userId = this.userId ?: throw UbiError.AuthInfoEmpty
    // The request runs on the IO dispatcher, so a caller on the main thread suspends instead of
    // blocking; the timezone is sent as its key.
    withContext(Dispatchers.IO) {
        UbiRemoteService.singleton.updateAccountTimezone(context, timezone.key, userId, password)
    }
}
// endregion - Account

// region - Account - OAuths
fun UbiAccount.checkOAuthAlexa(context: Context): Boolean {
    // Only the response's isAuthed flag is returned, and the Wechat and Line checks below work the
    // same way.
    val r = UbiRemoteService.singleton.checkOAuthAlexa(context)
    return r.isAuthed
}

fun UbiAccount.checkOAuthWechat(context: Context): Boolean {
    val r = UbiRemoteService.singleton.checkOAuthWechat(context)
    return r.isAuthed
}

fun UbiAccount.checkOAuthLine(context: Context): Boolean {
    val r = UbiRemoteService.singleton.checkOAuthLine(context)
    return r.isAuthed
}
// endregion - Account - OAuths
