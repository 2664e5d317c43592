/*
 * Opens an FAQ item's URL by parsing its string into a Uri and starting an ACTION_VIEW activity
 * for it.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.melrorio.android.iotconsole.entities.faq.UbiFAQItem

internal fun openFaqUrl(
    option: UbiFAQItem,
    context: Context,
) {
    val url = Uri.parse(option.urlString)
    val intent = Intent(
        Intent.ACTION_VIEW,
        url,
    )
    // If no installed app handles the Uri, startActivity throws ActivityNotFoundException, and
    // this function does not catch it.
    context.startActivity(intent)
}
