/*
 * Opens the current server's credit terms web address in an app that handles view intents.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.melrorio.android.iotconsole.entities.UbiServer

fun openWebCreditTerms(context: Context) {
    val webUrl = UbiServer.current(context).webCreditTerms
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
    context.startActivity(intent)
}
