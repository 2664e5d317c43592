/*
 * Shows the current server's privacy page in the in-app web view, titled with the localized
 * privacy string; callers need a coroutine.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.UbiServer

suspend fun openPrivacy(context : Context, webViewState : UbiWebViewState) {
    webViewState.open(context.getString(R.string.Privacy), UbiServer.current(context).webPrivacy)
}
