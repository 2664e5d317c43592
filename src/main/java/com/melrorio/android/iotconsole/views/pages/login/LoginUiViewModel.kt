/*
 * Holds the login screen's credentials and runs sign-in. login reads the username and password
 * from uiState and signs in on the IO dispatcher. If the server asks for a two-factor code, it
 * opens a code prompt and signs in again with that code. It then waits on the auth service until
 * the state is Authed, and caches the account and token for the current server when both are
 * present. Failures are shown through the app's dialog dispatcher, and loginPhase returns to Idle
 * in every case.
 */
package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.AllowRecoveryCode
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Mode
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.withTimeout
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.auth.SignInType
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.network.UbiNetworkService
import com.melrorio.android.iotconsole.services.utils.UbiConfigService
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile

class LoginUiViewModel : ViewModel() {

    /**
     * Updates replace the whole LoginUiState through copy, so composables collecting uiState()
     * recompose on every change.
     */
    val uiState = MutableStateFlow(LoginUiState())

    private val uiStateFlow = uiState.asStateFlow()

    /**
     * Must be called from composition; collectAsState subscribes to the read-only view and returns
     * a State.
     */
    @Composable
    fun uiState() = uiStateFlow.collectAsState()

    fun login(context: Context, useAlphaChannel: Boolean, twoFACodeProviderState: Ubi2FACodeProviderState) {
        // The coroutine starts on Main so the catch blocks that show dialogs run there, while the
        // sign-in work below moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                withContext(Dispatchers.IO) {
                    val username = uiState.value.username
                    val password = uiState.value.password
                    // Empty credentials fail before loginPhase changes; the outer catch shows the
                    // error and finally still resets the phase.
                    if (username.isEmpty() || password.isEmpty()) throw UbiError.AuthInfoEmpty
                    loginPhase = LoginPhase.Signing
                    try {
                        viewStateLogin(context, SignInType.UsernamePassword(username, password) , useAlphaChannel)
                    } catch (e: UbiError.Require2FACode) {
                        val allowRecoveryCode = e.allowRecoveryCode
                        val twoFACodeResult = twoFACodeProviderState.open(if (allowRecoveryCode) AllowRecoveryCode.Yes else AllowRecoveryCode.No)
                        // Any result other than Submit, such as dismissing the prompt, ends the
                        // login as an invalid code.
                        if (twoFACodeResult !is Ubi2FACodeProviderState.Result.Submit) throw UbiError.Invalid2FACode
                        val mode = twoFACodeResult.mode
                        val code = twoFACodeResult.code
                        if (code.isEmpty()) throw UbiError.Invalid2FACode
                        // Both modes reuse the username and temporary token from the first
                        // attempt; only the SignInType differs.
                        when (mode) {
                            Mode.AuthApp -> viewStateLogin(context, SignInType.PrimaryTempTokenCode(username, e.primaryTempToken, code) , useAlphaChannel)
                            Mode.RecoveryCode -> viewStateLogin(context, SignInType.RecoveryCode(username, e.primaryTempToken, code) , useAlphaChannel)
                        }
                    }
                    // takeWhile ends the flow at the first Authed value, so collect suspends until
                    // sign-in finishes; earlier states keep the wait going, and the cache write
                    // happens on that Authed value.
                    UbiAuthService.shared().authState.takeWhile {
                        // when authed
                        val isDone = it is UbiAuthService.AuthState.Authed
                        if (isDone) {
                            val account = UbiAuthService.shared().currentAccount.value
                            val token = UbiAuthService.shared().token
                            if (account != null && token != null) {
                                val cachedAccount = UbiAuthCacheService()
                                cachedAccount.addToCache(UbiServer.current(context), account, token)
                            }
                        }
                        !isDone
                    }.collect {}
                }
            } catch (e: UnknownHostException) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.UnknownHostException)
            } catch (e: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            } finally {
                loginPhase = LoginPhase.Idle
            }
        }
    }

    fun updateUsernameAndPassword() {
        val lastUsername = UbiLocalStorageService.singleton.get(UbiLocalStorageService.LocalStorageKey.LAST_SIGN_IN_USERNAME)
        // The username is overwritten only when one was stored; the password is left as it is.
        if (lastUsername != null) uiState.value = uiState.value.copy(username = lastUsername)
    }

    fun updateUsername(username: String) {
        uiState.value = uiState.value.copy(
            username = username.filter {
                it.isLetterOrDigit() or
                        (it == '@') or
                        (it == '.') or
                        (it == '_') or
                        (it == '-')
            }
        )
    }

    fun updatePassword(password: String) {
        uiState.value = uiState.value.copy(password = password)
    }

    suspend fun determineServer(context: Context): UbiServer {
        try {
            val networkService = UbiNetworkService.getInstance(context = context)
            val networkState = networkService.networkState
            // wait until the network becomes available
            withTimeout(20000) { networkState.takeWhile { !it }.collect {} }
            return UbiConfigService.getInstance().determineServer(context)
        } catch (e: Exception) {
            if (e is UbiError.AsyncTimeout) throw UbiError.NoAvailableNetwork
            throw e
        } finally {
            // The network callback is unregistered on every outcome, including timeouts and config
            // failures.
            UbiNetworkService.getInstance(context = context).unregisterNetworkCallback()
        }
    }
}
