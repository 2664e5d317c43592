/*
 * Holds what a widget shows: an optional JSON object of values keyed by the DataKey names, plus an
 * optional error message. toJSON writes the two parts under the PropertyKey names, and fromString
 * or fromJSON read them back under those same names, so writer and reader depend on those keys
 * matching. Callers then take single values out with get for strings or getObject for any other
 * type.
 */
package com.melrorio.android.iotconsole.widgets.utils

import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import org.json.JSONObject
import org.json.JSONTokener

class UbiAppWidgetPayload(
    val dataToShow: JSONObject? = null,
    val errorMessage: String? = null
) {

    fun toJSON(): JSONObject {
        return JSONObject(
            mapOf(
                Companion.PropertyKey.DataToShow to dataToShow,
                Companion.PropertyKey.ErrorMessage to errorMessage
            )
        )
    }

    fun get(dataKey: String): String? {
        if (dataToShow == JSONObject.NULL) return null
        // The value is cast to String?, so keys holding numbers or nested objects must be read
        // through getObject.
        return dataToShow?.let { it.tryGet(dataKey) as String? }
    }

    fun getObject(dataKey: String): Any? {
        return dataToShow?.let { it.tryGet(dataKey) }
    }

    companion object {
        object PropertyKey {
            const val DataToShow = "dataToShow"
            const val ErrorMessage = "errorMessage"
        }

        object DataKey {
            const val CHANNEL_ID = "CHANNEL_ID"
            const val TOKEN_ID = "TOKEN_ID"
            const val CHANNEL_NAME = "CHANNEL_NAME"
            const val CHANNEL_ONLINE = "CHANNEL_ONLINE"

            const val CHANNEL_AVATAR = "CHANNEL_AVATAR"
            const val CHANNEL_FIELDS = "CHANNEL_FIELDS"
            const val CHANNEL_LAST_ENTRY_DATE = "CHANNEL_LAST_ENTRY_DATE"
            const val CHANNEL_PROMINENT_COLOR = "CHANNEL_PROMINENT_COLOR"
            const val LAST_UPDATED = "LAST_UPDATED"
        }

        object FieldDataKey {
            const val FieldName = "fieldName"
            const val FieldValue = "fieldValue"

            const val FieldIconImage = "fieldIconImage"
            const val FieldUnit = "fieldUnit"
        }

        /**
         * Any failure in tokenising, or a top-level value that is not an object (e.g. "[1]" gives
         * a JSONArray and the cast fails), is turned into UbiError.UnexpectedDateError, so callers
         * only need to handle that one error.
         */
        fun fromString(jsonString: String): UbiAppWidgetPayload {
            try {
                val payloadJSON = JSONTokener(jsonString).nextValue() as JSONObject
                return fromJSON(payloadJSON)
            } catch (e: Exception) {
                throw UbiError.UnexpectedDateError
            }
        }

        fun fromJSON(json: JSONObject): UbiAppWidgetPayload {
            // Because of as?, a field of the wrong type becomes null instead of failing the parse;
            // for example, "dataToShow": "x" gives a payload whose dataToShow is null.
            val dataToShow: JSONObject? = json.tryGet(PropertyKey.DataToShow) as? JSONObject
            val errorMessage: String? = json.tryGet(PropertyKey.ErrorMessage) as? String
            return UbiAppWidgetPayload(dataToShow, errorMessage)
        }
    }

}
