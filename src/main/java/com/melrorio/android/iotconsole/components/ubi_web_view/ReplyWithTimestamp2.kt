/*
 * Posts a JSON acknowledgement with a null response and the current epoch-millisecond timestamp to
 * the message's first port, sending nothing without ports.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import androidx.webkit.WebMessageCompat
import java.util.Date
import org.json.JSONObject

internal suspend fun replyWithTimestamp2(
    message: WebMessageCompat
) {
    val replyJSON = JSONObject()
    replyJSON.put("response", JSONObject.NULL)
    replyJSON.put("timestamp", Date().time)
    message.ports?.firstOrNull()?.postMessage(WebMessageCompat(replyJSON.toString()))
}
