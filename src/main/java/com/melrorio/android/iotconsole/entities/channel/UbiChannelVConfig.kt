/*
 * Parses a JSON object string, keyed by name, into a map of UbiChannelVConfigItem built from each
 * value's "u" and "h" fields. Input that is null, malformed or not a JSON object yields an empty
 * map.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.extensions.tryGet

import org.json.JSONObject
import org.json.JSONTokener

data class UbiChannelVConfig(
    var items: Map<String, UbiChannelVConfigItem> = mapOf()
) {
    companion object {
        /**
         * Parse a vConfig string to UbiChannelVConfig
         */
        fun FromString(stringifyString: String?): UbiChannelVConfig {
            val result = mutableMapOf<String, UbiChannelVConfigItem>()

            // Exceptions are swallowed, so a failure partway through the keys returns the entries
            // collected before it.
            try {
                val jsonValue = JSONTokener(stringifyString).nextValue()
                if (jsonValue is JSONObject) {
                    jsonValue.keys()?.forEach { key ->
                        val obj = jsonValue.tryGet(key) as? JSONObject
                        val unit = obj?.let { it.tryGet("u")?.toString() }
                        val hidden = obj?.let { it.tryGet("h")?.toString() }
                        // Values that are not JSON objects still get an entry, with both fields
                        // null.
                        result[key] = UbiChannelVConfigItem(unit, hidden)
                    }
                }
            } catch (e: Exception) {
            }

            return UbiChannelVConfig(result)
        }
    }
}
