package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.UbiServer

/**
 * Opens the delete-account WebView page.
 */
internal class OpenDeleteAccountPage(
    private val context: Context,
    private val token: String,
    private val webViewState: UbiWebViewState
) {
    /**
     * Build the delete account URL and open the WebView page.
     */
    suspend fun run() {
        // The server is looked up on each run, so the delete URL follows the current server. Its
        // title uses the same string as the delete row's label.
        webViewState.open(
            title = context.getString(R.string.Account_Delete),
            initString = (UbiServer.current(context).makeDeleteAccountUrl(token)).toString()
        )
    }
}
