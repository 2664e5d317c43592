/*
 * Opens the current server's web console address through a view intent, so another app such as a
 * browser shows it.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melrorio.android.iotconsole.entities.UbiServer

fun openWebConsole(context:Context) {
    val i = Intent(Intent.ACTION_VIEW, Uri.parse(UbiServer.current(context).webConsole))
    context.startActivity(i)
}
