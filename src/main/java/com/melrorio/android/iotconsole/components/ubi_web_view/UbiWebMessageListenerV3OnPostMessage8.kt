/*
 * Echoes a custom page message back to the page. The whole incoming JSON becomes the reply's
 * response, alongside a timestamp, and the reply is posted on the first port.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.annotation.SuppressLint
import androidx.webkit.WebMessageCompat
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.utils.ULog
import org.json.JSONObject
import java.util.Date

@SuppressLint("RequiresFeature")
suspend fun UbiWebMessageListenerV3.handleCustomMessage(h5Message: JSONObject, message: WebMessageCompat) {
    try {
        val data = JSONObject()

        // The response is a serialized string, not a nested object, so the page has to parse it
        // again.
        data.put("response", h5Message.toString())
        data.put("timestamp", Date().time)

        ULog("UbiWebView:Custom:$data")

        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(data.toString()))
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }
}
