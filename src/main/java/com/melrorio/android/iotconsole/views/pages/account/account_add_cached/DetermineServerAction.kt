/*
 * Resolves the server to log in against through the login viewModel while a loading dialog is
 * shown, then writes the result into shared page state. Because it is a suspend operator rather
 * than a function type, it must be called from a coroutine. Errors are shown as a dialog instead
 * of reaching the caller.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.views.pages.login.viewModel

internal class DetermineServerAction(
    private val context: Context,
    private val targetServerDelegate: MutableState<UbiServer>
) {
    suspend operator fun invoke() {
        try {
            UbiApp.singleton.dialogEventDispatcher.showLoading(
                context.getString(R.string.Login_DeterminingServer)
            )
            val targetServer = viewModel.determineServer(context)
            targetServerDelegate.value = targetServer
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        } catch (e: Exception) {
            // When determineServer throws, the success-path hideLoading is skipped, so the loading
            // dialog is hidden here before the error appears; the target server keeps its previous
            // value.
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
            UbiApp.singleton.dialogEventDispatcher.showError(
                context,
                e
            )
        }
    }
}
