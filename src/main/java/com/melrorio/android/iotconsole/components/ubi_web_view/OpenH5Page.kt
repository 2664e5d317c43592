/*
 * Acknowledges an open-page request, appends the module's default query items to the given url and
 * navigates to the H5 page route. Any failure, including a missing url, becomes an error dialog
 * instead of propagating.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.net.Uri
import androidx.webkit.WebMessageCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.defaultQueryItems
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date
import org.json.JSONObject

internal suspend fun openH5Page(message: WebMessageCompat, h5Message: JSONObject, listener: UbiWebMessageListenerV3) {
    try {
        val replyJSON = JSONObject()
        replyJSON.put("response", JSONObject.NULL)
        replyJSON.put("timestamp", Date().time)
        // The acknowledgement goes out before the url is read, so the page receives it even if
        // parsing then fails.
        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(replyJSON.toString()))

        val urlString = h5Message.getString("url")

        // A missing or non-string title falls back to the MelroRio string resource.
        val title = try {
            h5Message.getString("title")
        } catch (ex: Exception) {
            listener.context.getString(R.string.MelroRio)
        }

        val uri = Uri.parse(urlString)
        val newUri = uri.buildUpon().let {
            for (pair in UbiExtendedModule.defaultQueryItems(listener.context)) {
                it.appendQueryParameter(pair.first, pair.second)
            }
            it.build()
        }

        // The whole URL, query included, is percent-encoded to travel as one route field, e.g. ':'
        // becomes %3A.
        val urlFinal = URLEncoder.encode(
            newUri.toString(),
            StandardCharsets.UTF_8.toString()
        )

        listener.onNavigate(UbiNavRoute.viewH5Page.urlVirtualField(title, urlFinal))
    } catch (ex: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(listener.context, ex)
    }
}
