/*
 * Starts an account reload in a stored coroutine scope and returns without waiting, so the reload
 * ends with that scope, not with the call. The result replaces the shared account state.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

class LoadAccountLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val account: MutableState<UbiAccount>
) {
    suspend operator fun invoke(it: Context) {
        scope.launch {
            try {
                // A null result keeps the current account, and any exception is caught inside the
                // launched job and shown as an error dialog, so it never reaches the scope.
                withContext(Dispatchers.IO) { UbiAuthService.shared().reloadAccountInfo(context) }
                    ?.let { account.value = it }
            } catch (e: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }
    }
}
