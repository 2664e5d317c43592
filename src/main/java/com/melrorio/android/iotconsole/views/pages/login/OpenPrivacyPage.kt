/*
 * Opens the current server's privacy page in the given web view under a localized title; returns
 * without opening anything while no server is set.
 */
package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState

internal suspend fun openPrivacyPage(webViewState: UbiWebViewState, context: Context) {
    val server = currentServer
    if (server == null) {
        return
    }

    val title = context.getString(R.string.Privacy)
    val link = server.webPrivacy

    webViewState.open(title, link)
}
