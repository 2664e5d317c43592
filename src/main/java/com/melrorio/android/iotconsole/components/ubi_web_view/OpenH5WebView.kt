/*
 * Acknowledges an open-webview request, appends the module's default query items to the given url
 * and opens it through the listener's web view state. Unlike openH5Page, the URL is passed as is,
 * without percent-encoding, and any failure becomes an error dialog.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.net.Uri
import androidx.webkit.WebMessageCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.defaultQueryItems
import java.util.Date
import org.json.JSONObject

internal suspend fun openH5WebView(
    message: WebMessageCompat,
    h5Message: JSONObject,
    listener: UbiWebMessageListenerV3
) {
    try {
        val replyJSON = JSONObject()
        replyJSON.put("response", JSONObject.NULL)
        replyJSON.put("timestamp", Date().time)
        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(replyJSON.toString()))

        val urlStringRaw = h5Message.getString("url")

        // Without a string title the MelroRio string resource is used.
        val title = try {
            h5Message.getString("title")
        } catch (ex: Exception) {
            listener.context.getString(R.string.MelroRio)
        }

        // appendQueryParameter encodes and adds each pair, so an existing key of the same name
        // stays and a duplicate is added.
        val finalURLString = Uri.parse(urlStringRaw)
            .let { it.buildUpon() }
            .let { builder ->
                for (pair in UbiExtendedModule.defaultQueryItems(listener.context)) {
                    builder.appendQueryParameter(pair.first, pair.second)
                }
                builder.build().toString()
            }

        listener.webViewState.open(title, finalURLString)
    } catch (ex: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(listener.context, ex)
    }
}
