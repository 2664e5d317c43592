/*
 * Models one element of the hub-entry attach reply, whether it succeeded or failed. fromJSONArray
 * walks the array and calls fromRaw on each object, and fromRaw turns a non-empty error string
 * into an AddEntryError through fromRaw. hasError tells the two kinds apart, and label turns an
 * error into display text.
 */
package com.melrorio.android.iotconsole.services.remote.product

import android.content.Context
import com.melrorio.android.iotconsole.services.error.UbiServerErrorDecoder
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Result element of Request (POST) endpoint "hub_entries/add", data class
 * are the union of both the successful and unsuccessful elements from the JSON list.
 */
data class EntryInfo(
    val error: AddEntryError?,
    val productId: String,
    val serial: String,
) {
    sealed class AddEntryError {
        data class Unknown(val raw: String?): AddEntryError()
        data object InvalidActivationCode: AddEntryError()

        companion object {
            /**
             * Matching ignores case. A null or unrecognised code becomes Unknown, which keeps the
             * raw text so label can show it.
             */
            fun fromRaw(raw: String?): AddEntryError {
                if (raw?.lowercase(Locale.ROOT) == "invalid_activation_code") {
                    return InvalidActivationCode
                }
                if (raw?.lowercase(Locale.ROOT) == "unsupported_product_action") {
                    return InvalidActivationCode
                }
                return Unknown(raw)
            }
        }

        fun label(context: Context): String {
            return when (this) {
                is Unknown -> raw ?: ""
                is InvalidActivationCode -> {
                    // The text comes from the shared error decoder, keyed by the fixed code rather
                    // than by the server's raw string.
                    UbiServerErrorDecoder.singleton.decode(context, "invalid_activation_code", "", null)
                }
            }
        }
    }
    
    val hasError: Boolean get() = error != null

    companion object {
        fun fromJSONArray(array: JSONArray): List<EntryInfo> {
            val list: MutableList<EntryInfo> = mutableListOf()  // map() doesn't handle Exception
            // Each element has its own try, so a bad element or a non-object element is skipped
            // instead of failing the whole array; for example [{…}, 5, {…}] yields two entries.
            for (i in 0 until array.length()) {
                try {
                    val elem: Any = array.get(i)
                    if (elem is JSONObject) {
                        list.add( EntryInfo.fromRaw(elem) )
                    }
                } catch (_: Exception) {
                }
            }
            return list.toList()
        }

        fun fromRaw(raw: JSONObject): EntryInfo {
            // optString gives an empty string for a missing key, and ifEmpty maps that to null, so
            // the entry counts as successful.
            val error: String? =
                try { raw.optString("error").ifEmpty { null } } catch (_: Exception) { null }
            val productId: String =  raw.optString("product_id") ?: ""
            val serial: String = raw.optString("serial") ?: ""
            return EntryInfo(error?.let{ AddEntryError.fromRaw(it) }, productId, serial)
        }
    }
}
