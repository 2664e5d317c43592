/*
 * Answers a web message on its first port, if it has one, with JSON holding the given QR code
 * string and the current epoch milliseconds.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import androidx.webkit.WebMessageCompat
import java.util.Date
import org.json.JSONObject

internal fun postQrCodeResponse(qrCodeValue: String, message: WebMessageCompat) {
    JSONObject().apply {
        put("response", qrCodeValue)
        put("timestamp", Date().time)
        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(toString()))
    }
}
