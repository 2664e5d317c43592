/*
 * Holds one SIM card record parsed from a JSON object, with nearly every field nullable so partial
 * payloads still load. The companion's fromJSONObject maps the JSON keys onto fields, accepting
 * either "iccid" or "ICCID", and parses the two date strings with UbiParseDate.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import org.json.JSONObject
import java.util.Date

data class Data(
    val iccid: String?,
    val channelId: String?,
    val userId: String?,
    val channelName: String?,
    val note: String?,
    val carrier: UbiSIMCardCarrier?,
    val dataUsage: Double?,
    val expireDate: Date?,
    val ratePlanId: Int?,
    val ratePlanName: String?,
    val status: String?,
    val totalDataVolume: Double?,
    val shared: Boolean,
    val updatedAt: Date?
) {

    companion object {
        fun fromJSONObject(raw: JSONObject): Data {
            // The optString, optInt and optBoolean fields fall back to org.json defaults instead
            // of null, so a missing rate_plan_id gives 0 and a missing shared gives false.
            // getDouble throws on a missing or non-numeric value, and that case becomes null.
            return Data(
                (raw.tryGet("iccid") as String?) ?: (raw.tryGet("ICCID") as String?),
                (raw.optString("channel_id")),
                (raw.optString("user_id")),
                (raw.tryGet("name") as String?),
                (raw.tryGet("note") as String?),
                raw.optString("carrier")?.let { UbiSIMCardCarrier.FromRaw(it) },
                try { raw.getDouble("dataUsage") } catch (e: Exception) { null },
                (raw.tryGet("expire_date") as String?)?.let { UbiParseDate(it) },
                raw.optInt("rate_plan_id"),
                (raw.optString("rate_plan_name")),
                (raw.optString("status")),
                try { raw.getDouble("totalDataVolume") } catch (e: Exception) { null },
                raw.optBoolean("shared"),
                ((raw.tryGet("updated_at") as String?)?.let { UbiParseDate(it) })
            )
        }
    }

}
