package com.melrorio.android.iotconsole.entities.base

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.asData(): ByteArray {
    return stringify().toByteArray(Charsets.UTF_8)
}

fun JSONObject.stringify(): String {
    return this.toString().toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8)
}

/**
 * get throws JSONException when the key is absent; a present value of another type gives null.
 */
fun JSONObject.getString(key: String): String? {
    return this.get(key) as? String
}

fun JSONObject.getDouble(key: String): Double? {
    // if the key exists, and the value is string, try it to be double
    val value = this.get(key)
    // Only Double, Int and numeric String values convert; a Long gives null.
    return if (value is Double) value
        else if (value is Int) value.toDouble()
        else if (value is String) value.toDoubleOrNull()
        else null
}

fun JSONObject.getObject(key: String): JSONObject? {
    return this.get(key) as? JSONObject
}

fun JSONObject.getArray(key: String): JSONArray? {
    return this.get(key) as? JSONArray
}

fun JSONObject.getBoolean(key: String): Boolean? {
    return this.get(key) as? Boolean
}

fun JSONObject.getInt(key: String): Int? {
    // if the key exists, and the value is string, try it to be int
    // here we try string first, then int.
    return this.get(key).let { if (it is String) it.toIntOrNull() else null } ?: (this.get(key) as? Int)
}

/**
 * Unlike getString, a missing key gives null.
 */
fun JSONObject.optGetString(key: String): String? {
    return opt(key) as? String
}

fun JSONObject.optGetDouble(key: String): Double? {
    return opt(key).let {
        if (it is Double) it
        else if (it is Int) it.toDouble()
        else if (it is String) it.toDoubleOrNull()
        else null
    }
}
