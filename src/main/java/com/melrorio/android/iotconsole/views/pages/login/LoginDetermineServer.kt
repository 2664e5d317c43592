/*
 * Determines the server while a loading dialog shows, saves it and sets currentServer; on any
 * exception it hides the dialog and shows the error.
 */
package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp

internal suspend fun loginDetermineServer(context: Context) {
    try {
        UbiApp.singleton.dialogEventDispatcher.showLoading(context.getString(R.string.Login_DeterminingServer))
        val server = viewModel
            .determineServer(context)
        server.save()
        currentServer = server
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
