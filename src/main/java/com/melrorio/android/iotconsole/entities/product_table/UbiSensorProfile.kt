/*
 * Parses a JSON dictionary of sensor profiles, keyed by sensor key, and turns each profile's
 * numeric u into a display label. A label comes from an app string resource named after u when one
 * exists, then from the profile name, then from fallback text.
 */
package com.melrorio.android.iotconsole.entities.product_table

import android.content.Context
import com.melrorio.android.iotconsole.extensions.string
import org.json.JSONException
import org.json.JSONObject

data class UbiSensorProfile(
    val sensorKey: String,
    val u: Int?,
    val name: String?,
    val category: UbiSensorCategory?,
    val meta: String?,
    val min: Double?,
    val max: Double?
) {

    /**
     * Looks up a string resource named Sensor_U_ plus u. When none exists, getIdentifier yields 0
     * and getString throws, so the catch returns the resource name itself.
     */
    fun label(context: Context): String {
        return if (u != null) {
            val genericLabelTemplate = "Sensor_U_"
            val s = "$genericLabelTemplate${u.string}"

            val outS = try {
                val resId = context.resources.getIdentifier(s, "string", context.packageName)
                context.getString(resId)
            } catch (e: Exception) {
                "Sensor_U_${u.string}"
            }

            // No localized string found: fall back to the profile name
            if (outS == s) {
                name ?: s
            } else {
                outS
            }
        } else {
            // Without u, a profile with an empty key, such as Empty, gets an empty label; any
            // other key gets debug text naming the key.
            if (sensorKey.isEmpty()) "" else "[key: $sensorKey, u: null]"
        }
    }


    /**
     * Repeats the lookup in label and is true only when the resource resolves to text that differs
     * from its own name.
     */
    private fun hasLocalizedLabel(context: Context): Boolean {
        return if (u != null) {
            val genericLabelTemplate = "Sensor_U_"
            val s = "$genericLabelTemplate${u.string}"

            val outS = try {
                val resId = context.resources.getIdentifier(s, "string", context.packageName)
                context.getString(resId)
            } catch (e: Exception) {
                "Sensor_U_${u.string}"
            }

            if (outS == s) {
                false
            } else {
                true
            }
        } else {
            false
        }
    }

    /**
     * Tries the resource label first, then a non-empty name, then text naming the key; unlike
     * label, it skips an empty name.
     */
    fun localizedLabelOrName(context: Context): String {
        return if (hasLocalizedLabel(context)) {
            label(context)
        } else if (!name.isNullOrEmpty()) {
            name
        } else {
            "unnamed:${sensorKey} in product profile"
        }
    }


    companion object {
        /**
         * Has an empty key and a null u, so label returns an empty string.
         */
        val Empty = UbiSensorProfile("", null, null, null, null, null, null)

        /**
         * u, name and meta are required, and getInt or getString throw JSONException when they are
         * missing. A missing category is passed on as nil, and min or max default to 0.0 when
         * absent or not numeric.
         */
        private fun fromJSONObject(json: JSONObject, sensorKey: String): UbiSensorProfile {
            val u = json.getInt("u")
            val name = json.getString("name")
            val cat = json.optString("category", "nil")
            val category = UbiSensorCategory.fromRaw(cat)
            val meta = json.getString("meta")
            val min = try {
                json.getDouble("min")
            } catch (e: JSONException) {
                0.0
            }
            val max = try {
                json.getDouble("max")
            } catch (e: JSONException) {
                0.0
            }

            return UbiSensorProfile(sensorKey, u, name, category, meta, min, max)
        }

        /**
         * Each top-level key maps to one profile object. A malformed entry throws and aborts the
         * whole parse.
         */
        fun fromJSONAllDict(jsonDict: JSONObject): Map<String, UbiSensorProfile> {
            val m = mutableMapOf<String, UbiSensorProfile>()
            val keysIt = jsonDict.keys()
            while (keysIt.hasNext()) {
                val sensorKey = keysIt.next()
                val sensorProfileJSON = jsonDict.getJSONObject(sensorKey)
                val entry = fromJSONObject(sensorProfileJSON, sensorKey)
                m[sensorKey] = entry
            }
            return m
        }

    }
}
