/*
 * Shows a loading indicator while the view model picks a server, then saves that server and makes
 * it current.
 */
package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp

internal suspend fun determineServerFlow(context: Context) {
    try {
        UbiApp.singleton.dialogEventDispatcher.showLoading(context.getString(R.string.Login_DeterminingServer))
        val server = viewModel.determineServer(context)
        server.save()
        currentServer = server
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    } catch (e: Exception) {
        // The indicator is hidden before the error dialog appears, so it does not stay on screen
        // after a failure.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
