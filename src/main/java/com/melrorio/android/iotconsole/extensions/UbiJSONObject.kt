/*
 * Key lookup that turns both a missing key and JSONObject.NULL into null.
 */
package com.melrorio.android.iotconsole.extensions

import org.json.JSONObject

fun JSONObject.tryGet(key: String): Any? {
    return try {
        val t: Any = this[key]
        if (t != JSONObject.NULL) {
            t
        } else {
            null
        }
    } catch (ignored: Exception) {
        null
    }
}
