/*
 * Lets JSONArray be looped over in for-in loops and read by index without exceptions or
 * JSONObject.NULL.
 */
package com.melrorio.android.iotconsole.extensions

import org.json.JSONArray
import org.json.JSONObject

operator fun <T> JSONArray.iterator(): Iterator<T> = (0 until length()).asSequence().map {
    // Because of type erasure, a wrong T fails only where the caller uses the element.
    @Suppress("UNCHECKED_CAST")
    (get(it) as T)
}.iterator()

fun JSONArray.tryGet(index: Int): Any? {
    return try {
        val t: Any = this[index]
        if (t != JSONObject.NULL) {
            t
        } else {
            null
        }
    } catch (ignored: Exception) {
        null
    }
}
