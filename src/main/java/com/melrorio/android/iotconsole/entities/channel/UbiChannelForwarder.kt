/*
 * Models a channel's forwarder settings and builds them from JSON fetched through the remote
 * service. Get fetches the raw object, FromJSONObject validates and maps its fields, and
 * formattedServiceEnd turns the parsed end date into display text. Get reports every failure along
 * that path, including a malformed payload, as UbiError.NotFound.
 */
package com.melrorio.android.iotconsole.entities.channel

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDHHmmss
import com.melrorio.android.iotconsole.extensions.isExpired
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.channel_forwarder.getChannelForwarder
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

import org.json.JSONObject

data class UbiChannelForwarder(
    val channelId: String,
    val url: String,
    val createdAt: Date?,
    val serviceStart: Date?,
    val serviceEnd: Date?,
    val lastResult: Int?,
    val trialTimes: Int?,
    val fStatus: FStatus
) {

    enum class FStatus(val value: String) {
        Disabled("disabled"),
        Enabled("enabled");

        companion object {
            /**
             * Returns null for any string that matches no entry's value, including an empty
             * string.
             */
            fun fromValue(value: String): FStatus? = values().find { it.value == value }
        }
    }

    /**
     * Returns "N/A" when no end date is set, the localized Expired text once isExpired holds, and
     * otherwise the formatted timestamp.
     */
    fun formattedServiceEnd(context: Context) =
        serviceEnd?.run { if (isExpired()) context.getString(R.string.Expired) else formattedYYYYMMDDHHmmss } ?: "N/A"

    companion object {
        @Throws(UbiError.NotFound::class)
        suspend fun Get(context: Context, channelId: String): UbiChannelForwarder {
            return try {
                val resp = UbiRemoteService.singleton.getChannelForwarder(context, channelId)
                FromJSONObject(resp.channelForwarder ?: throw UbiError.NotFound)
            } catch (error: Exception) {
                throw UbiError.NotFound
            }
        }

        @Throws(UbiError.MalformedJSONData::class)
        fun FromJSONObject(raw: JSONObject): UbiChannelForwarder {
            // A missing key or an empty value both fail here, so channelId is never empty in a
            // built instance.
            if (!raw.has("channel_id") || raw.optString("channel_id") == "") {
                throw UbiError.MalformedJSONData("channel_id not available for channel forwarder")
            }

            // With org.json, optInt gives 0 for a missing or non-numeric value, so lastResult and
            // trialTimes come out as 0 rather than null. A missing or unknown f_status falls back
            // to Enabled.
            return UbiChannelForwarder(
                channelId = raw.optString("channel_id"),
                url = raw.optString("url") ?: "",
                createdAt = (raw.tryGet("created_at") as String?)?.let { UbiParseDate(it) },
                serviceStart = (raw.tryGet("service_start") as String?)?.let { UbiParseDate(it) },
                serviceEnd = (raw.tryGet("service_end") as String?)?.let { UbiParseDate(it) },
                lastResult = raw.optInt("last_result"),
                trialTimes = raw.optInt("trial_times"),
                fStatus = UbiChannelForwarder.FStatus.fromValue(raw.optString("f_status") ?: "") ?: UbiChannelForwarder.FStatus.Enabled
            )
        }
    }
}
