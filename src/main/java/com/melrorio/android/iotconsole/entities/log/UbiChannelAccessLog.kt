/*
 * Models one channel access log entry and builds lists of them from the remote service's JSON.
 * List fetches a channel's access logs for one access type, then passes each array element through
 * fromJSONObject and drops any element that fails to parse. fromJSONObject requires access_id and
 * a recognized access_type, and reports either failure as UbiError.InvalidHttpResponse. Other
 * missing or mistyped required fields raise JSONException instead. Display helpers turn the type
 * into a localized label and the size into text, showing N/A when size is null.
 */
package com.melrorio.android.iotconsole.entities.log

import android.content.Context
import com.melrorio.android.iotconsole.extensions.computedDataSize
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.channel.listChannelAccessLogs
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList
import java.util.Date

/**
 * Melrorio Channel Access Log Bean
 */
data class UbiChannelAccessLog(
        val accessId: String,
        val channelId: String?,
        val createdAt: Date?,
        val size: Int?,
        val subType: String?,
        val voltage: String?,
        val type: AccessType
) {

    // Constructor
    companion object {
        @Throws(UbiError.InvalidHttpResponse::class, JSONException::class)
        fun fromJSONObject(jsonObject: JSONObject): UbiChannelAccessLog {

            //. Params
            //.. accessId
            val accessId: String
            // Any failure reading access_id, including a missing key, is rethrown as
            // InvalidHttpResponse rather than JSONException.
            try {
                accessId = jsonObject.getString("access_id")
            } catch (e: Exception) {
                throw UbiError.InvalidHttpResponse
            }
            //.. type
            var rawAccessType = ""
            // A missing or unreadable access_type leaves the empty default, which the mapping
            // below then rejects.
            try {
                rawAccessType = jsonObject.getString("access_type")
            } catch (ignored: Exception) {
            }
            val type: AccessType
            // Only exactly "in" or "out" map to a type; for example, "IN" or "" ends in
            // InvalidHttpResponse.
            type = try {
                if (rawAccessType == "in") {
                    AccessType.In
                } else if (rawAccessType == "out") {
                    AccessType.Out
                } else {
                    throw UbiError.InvalidHttpResponse
                }
            } catch (e: Exception) {
                throw UbiError.InvalidHttpResponse
            }
            //. channelId
            val channelId = jsonObject.getString("channel_id")
            //. createdAt
            //.. raw
            val rawCreatedAt = jsonObject.tryGet("created_at") as String?
            //.. parsed
            var createdAt: Date? = null
            // When no created_at string is obtained, createdAt stays null instead of being parsed.
            if (rawCreatedAt != null) {
                createdAt = UbiParseDate(rawCreatedAt)
            }
            //. size
            val size = jsonObject.getInt("size")
            //. subType
            val subType = jsonObject.getString("sub_type")
            //. voltage
            val voltage = jsonObject.getString("voltage")

            // Return
            return UbiChannelAccessLog(
                    accessId = accessId,
                    channelId = channelId,
                    createdAt = createdAt,
                    size = size,
                    subType = subType,
                    voltage = voltage,
                    type = type
            )
        }

        /**
         * The fetch sits outside any try, so its InvalidURL or IOException reaches the caller,
         * while per-entry parse errors are swallowed below.
         */
        @Throws(UbiError.InvalidURL::class, IOException::class)
        fun List(context: Context, channelId: String, type: AccessType): List<UbiChannelAccessLog> {

            // Fetch Data
            val response = UbiRemoteService.singleton.listChannelAccessLogs(
                    context,
                    channelId,
                    type
            )

            // Build List
            val channelAccessLogs: MutableList<UbiChannelAccessLog> = ArrayList()
            // Malformed entries are skipped, so the result can be shorter than the array, or
            // empty.
            for (i in 0 until response.accessLogs.length()) {
                try {
                    val jsonObject = response.accessLogs.getJSONObject(i)
                    val channelAccessLog = fromJSONObject(jsonObject)
                    channelAccessLogs.add(channelAccessLog)
                } catch (e: Exception) {
                    continue
                }
            }

            // Return
            return channelAccessLogs
        }
    }

    // Actions
    fun computedLabel(context: Context): String {
        // The label comes only from the access direction, not from any other field.
        return type.label(context)
    }

    // Getter
    val computedSize: String
        get() = if (size == null) {
            "N/A"
        } else size.computedDataSize
}
