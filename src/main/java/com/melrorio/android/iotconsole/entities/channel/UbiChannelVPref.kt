/*
 * Converts a channel's visualization preferences between their JSON text form and this data class,
 * and writes them back out as a JSONObject or as a plain map. fromString parses text into a list
 * of fields plus optional Alexa and Google Home configs. On any failure it falls back to a
 * preference with a null v and no fields. getAsJSONObject and asJSONObjectMap then serialize that
 * state, and both write the companion's current version rather than the instance's v. The two
 * writers differ in how they emit absent voice configs and boundaries.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref.Companion.AlexaConfig
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref.Companion.FieldProperties
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref.Companion.GoogleHomeConfig
import com.melrorio.android.iotconsole.extensions.format
import com.melrorio.android.iotconsole.extensions.tryGet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Recommended visualization data log for each channel.
 *
 * @property v implementation version (not channel version)
 */
data class UbiChannelVPref(val v: Int?, var fields: List<FieldProperties> = emptyList(),
                           var alexa: AlexaConfig? = null, var googleHome: GoogleHomeConfig? = null) {

    /**
     * Fields with a null key become null entries, so positions in the array still match the fields
     * list. alexa and google-home are put with a null value unless a preferredField is set.
     */
    @Throws(JSONException::class)
    fun getAsJSONObject() = JSONObject().apply {
        // Writes the companion version constant, so a preference read with v = 2 is written back
        // as 3.
        put("v", version)

        val fieldsDatum = fields.map {
            if (it.key != null) JSONObject().apply {
                put("key", it.key)
                it.index?.let { put("index", it) }
                it.visible?.let { put("visible", it) }
                it.unit?.let { put("unit", it) }
                it.upperBoundary?.let { put("upperBoundary", it) }
                it.lowerBoundary?.let { put("lowerBoundary", it) }
            } else null
        }

        put("fields", JSONArray(fieldsDatum))

        val p = alexa?.preferredField
        if (alexa != null && p != null) put("alexa", JSONObject().apply {
            put("preferredField", p)
        }) else put("alexa", null)

        val g = googleHome?.preferredField
        if (googleHome != null && g != null) put("google-home", JSONObject().apply {
            put("preferredField", g)
        }) else put("google-home", null)
    }

    /**
     * Unlike getAsJSONObject, this leaves the alexa or google-home key out of the map entirely
     * when that config or its preferredField is absent, and it truncates boundaries to Int.
     */
    val asJSONObjectMap get() = mutableMapOf<String, Any?>().apply {
        this["v"] = version

        val fieldsDatum = fields.map {
            if (it.key != null) mutableMapOf<String, Any?>().apply {
                this["key"] = it.key
                it.index?.let { this["index"] = it }
                it.visible?.let { this["visible"] = it }
                it.unit?.let { this["unit"] = it }
                // toInt drops the fraction toward zero, so 12.5 becomes 12 and -0.7 becomes 0.
                it.upperBoundary?.let { this["upperBoundary"] = it.toInt() }
                it.lowerBoundary?.let { this["lowerBoundary"] = it.toInt() }
            } else null
        }

        this["fields"] = fieldsDatum

        val p = alexa?.preferredField
        if (alexa != null && p != null) this["alexa"] = mutableMapOf<String, Any?>().apply {
            this["preferredField"] = p
        }

        val g = googleHome?.preferredField
        if (googleHome != null && g != null) this["google-home"] = mutableMapOf<String, Any?>().apply {
            this["preferredField"] = g
        }
    }

    companion object {
        /**
         * The format version that both serializers write, whatever an instance's v holds.
         */
        const val version = 3

        /**
         * Any exception thrown here, including a failed cast, yields a preference with a null v
         * and no fields.
         */
        fun fromString(stringifyData: String?): UbiChannelVPref = try {
            // Input that is not a JSON object, such as an array or a bare number, takes the else
            // branch.
            val dataMap = JSONTokener(stringifyData).nextValue() as? JSONObject

            if (dataMap != null) {
                // A v that is present but is not an Int makes this cast throw, which the catch
                // turns into the empty preference.
                val v = dataMap.tryGet("v") as Int?

                val fields = mutableListOf<FieldProperties>()
                val fieldsData = (dataMap.tryGet("fields") as? JSONArray) ?: JSONArray()
                for (i in 0 until fieldsData.length()) {
                    // A non-object entry still adds a FieldProperties with every property null,
                    // keeping one field per array element.
                    val fieldData = fieldsData.get(i) as? JSONObject

                    val key = if (fieldData?.has("key") == true) fieldData["key"] as? String else null
                    // This is a safe cast, so an index stored as 2.0 or "2" is read as null
                    // instead of failing the parse.
                    val index = if (fieldData?.has("index") == true) fieldData["index"] as? Int else null
                    val visible = if (fieldData?.has("visible") == true) fieldData["visible"] as? Boolean else null
                    val unit = if (fieldData?.has("unit") == true) fieldData["unit"] as? String else null
                    // Any numeric boundary is read, so a fractional value such as 12.5 is kept as a
                    // Double.
                    val upperBoundary = if (fieldData?.has("upperBoundary") == true) (fieldData["upperBoundary"] as? Number)?.toDouble() else null
                    val lowerBoundary = if (fieldData?.has("lowerBoundary") == true) (fieldData["lowerBoundary"] as? Number)?.toDouble() else null

                    val field = FieldProperties(key, index, visible, unit, upperBoundary, lowerBoundary)
                    fields.add(field)
                }

                var alexa: AlexaConfig? = null
                val alexaData = dataMap.tryGet("alexa") as? JSONObject
                // A config object without a string preferredField still creates AlexaConfig(null),
                // which both serializers then treat as absent.
                if (alexaData != null) {
                    val preferredField = alexaData.tryGet("preferredField") as? String
                    alexa = AlexaConfig(preferredField)
                }

                var googleHome: GoogleHomeConfig? = null
                val googleHomeData = dataMap.tryGet("google-home") as? JSONObject
                if (googleHomeData != null) {
                    val preferredField = googleHomeData.tryGet("preferredField") as? String
                    googleHome = GoogleHomeConfig(preferredField)
                }

                UbiChannelVPref(v, fields, alexa, googleHome)
            } else {
                UbiChannelVPref(null)
            }
        } catch (e: Exception) {
            UbiChannelVPref(null)
        }

        data class FieldProperties(val key: String?, var index: Int?, val visible: Boolean?, val unit: String?,
                                   val upperBoundary: Double?, val lowerBoundary: Double?) {
            /**
             * Returns an empty string when no boundary is set.
             */
            fun getFormattedUpperBoundary() = upperBoundary?.format(0 to 3) ?: ""

            fun getFormattedLowerBoundary() = lowerBoundary?.format(0 to 3) ?: ""
        }

        data class AlexaConfig(val preferredField: String?)

        data class GoogleHomeConfig(val preferredField: String?)
    }
}
