/*
 * Opens the current server's forgot-password page in the given web view under a localized title;
 * returns without opening anything while no server is set.
 */
package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState

internal suspend fun openForgotPage(webViewState: UbiWebViewState, context: Context) {
    val server = currentServer
    if (server == null) {
        return
    }

    val title = context.getString(R.string.Login_Forgot)
    val link = server.webForgot

    webViewState.open(title, link)
}
