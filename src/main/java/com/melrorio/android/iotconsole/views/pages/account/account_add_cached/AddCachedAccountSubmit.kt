/*
 * Adds a cached account from a username and password. It rejects empty input, then asks the auth
 * service to add the account. If the server demands a second factor, it opens the 2FA prompt and
 * retries with the temporary token. When the returned account carries a token id, it is stored
 * through the cache service; a success alert is then shown and reset runs. Errors are thrown to
 * the caller, which must show them and clear the loading flag.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.AllowRecoveryCode
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Mode
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.auth.SignInType
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.addCachedAccount
import com.melrorio.android.iotconsole.services.error.UbiError

internal suspend fun addCachedAccountSubmit(
    username: String,
    password: String,
    onLoadingChange: (Boolean) -> Unit,
    context: Context,
    server: UbiServer,
    twoFACodeProviderState: Ubi2FACodeProviderState,
    reset: () -> Unit
) {
    // This check runs before onLoadingChange(true), so empty input fails without ever entering the
    // loading state.
    if (username.isEmpty() || password.isEmpty()) {
        throw UbiError.AuthInfoEmpty
    }
    onLoadingChange(true)
    val result = try {
        UbiAuthService.shared().addCachedAccount(
            context = context,
            type = SignInType.UsernamePassword(
                username = username,
                password = password
            ),
            server = server
        )
    } catch (e: UbiError.Require2FACode) {
        // The server asked for a second factor: prompt for it and retry with the temp token
        val twoFAResult = twoFACodeProviderState.open(AllowRecoveryCode.Disabled)
        // Any prompt result other than Submit, such as a dismissed prompt, ends the attempt with
        // Invalid2FACode.
        if (twoFAResult !is Ubi2FACodeProviderState.Result.Submit) {
            throw UbiError.Invalid2FACode
        }
        val code = twoFAResult.code
        if (code.isEmpty()) {
            throw UbiError.Invalid2FACode
        }
        // The retry runs inside the catch block, not the try, so a second Require2FACode from it
        // reaches the caller instead of reopening the prompt. A mode other than the two handled
        // ones makes the result null.
        when (twoFAResult.mode) {
            Mode.AuthApp -> {
                UbiAuthService.shared().addCachedAccount(
                    context = context,
                    type = SignInType.PrimaryTempTokenCode(
                        username = username,
                        primaryTempToken = e.primaryTempToken,
                        code = code
                    ),
                    server = server
                )
            }

            Mode.RecoveryCode -> {
                UbiAuthService.shared().addCachedAccount(
                    context = context,
                    type = SignInType.RecoveryCode(
                        username = username,
                        primaryTempToken = e.primaryTempToken,
                        recoveryCode = code
                    ),
                    server = server
                )
            }

            else -> null
        }
    }
    // Caching needs both a non-null result and a tokenId on its second element. The alert and
    // reset below run whether or not anything was cached.
    result?.let {
        val tokenId = it.second.tokenId
        if (tokenId != null) {
            UbiAuthCacheService().addToCache(
                server = server,
                account = it.second,
                token = tokenId
            )
        }
    }
    UbiApp.singleton.dialogEventDispatcher.showAlert(
        context.getString(R.string.UbiAccountAddCachedView_Submit_Success)
    )
    reset()
}
