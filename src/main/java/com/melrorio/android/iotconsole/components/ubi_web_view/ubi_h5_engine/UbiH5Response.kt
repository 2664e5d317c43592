/*
 * Wraps a raw reply string in a JSON object that holds it under "response" with the current
 * epoch-millisecond "timestamp".
 */
package com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine

import org.json.JSONObject

data class UbiH5Response (val raw: String?) {
    fun stringify (): String {
        val result = JSONObject()
        result.put("response", raw)
        result.put("timestamp", System.currentTimeMillis())
        return result.toString()
    }
}
