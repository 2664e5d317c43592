/*
 * Turns a SIM-card profile JSON object, which may hold a "data" block and a "sim" block, into
 * nested immutable data classes and derives display strings from them. The outer fromJSONObject
 * passes each block it finds to that block's own parser, and each parser reads its fields one key
 * at a time. The derived properties on the outer class combine the two blocks in different ways:
 * status prefers the sim block, usage prefers the data block, and expiry reads only the sim block.
 * Because every field is nullable, each derived value has its own fallback text or value.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.format
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDHHmmss
import com.melrorio.android.iotconsole.extensions.isExpired
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

import org.json.JSONObject

/**
 * Either block may be null, so every property here reaches into the blocks with safe calls and
 * ends in a fallback.
 */
data class UbiSIMCardProfile(val data: Data?, val sim: SIM?) {
    data class SIM(
            val iccid: String?,
            val channelId: String?,
            val carrier: String?,
            val dataUsage: Double?,
            val expireDate: Date?,
            val fullLog: String?,
            val note: String?,
            val platform: String?,
            val ratePlanId: String?,
            val ratePlanName: String?,
            val serviceEnd: String?,
            val serviceStart: String?,
            val sid: String?,
            val status: String?,
            val totalDataVolume: Double?,
            val updatedAt: Date?,
            val userId: String?,
    ) {
        companion object {
            /**
             * String fields come from tryGet followed by a nullable cast, so a value of some other
             * JSON type makes the cast throw. The two Double fields use optDouble instead, which
             * returns NaN when the key is missing or not numeric, and takeIf turns that NaN into
             * null.
             */
            fun fromJSONObject(raw: JSONObject): SIM {
                // The lowercase key is tried first and the uppercase key only when the first read
                // gives null, so a payload with both keys keeps the lowercase value.
                val iccid = raw.tryGet("iccid") as String? ?: raw.tryGet("ICCID") as String?
                val channelId = raw.tryGet("channel_id") as String?
                val carrier = raw.tryGet("carrier") as String?
                val dataUsage = raw.optDouble("dataUsage").takeIf { !it.isNaN() }
                // The date is parsed only when the key yields a string. With no key, expireDate
                // stays null and formattedExpired shows N/A.
                val expireDate = (raw.tryGet("expire_date") as String?)?.let {
                    UbiParseDate(it)
                }
                val fullLog = raw.tryGet("full_log") as String?
                val note = raw.tryGet("note") as String?
                val platform = raw.tryGet("platform") as String?
                val ratePlanId = raw.tryGet("rate_plan_id") as String?
                val ratePlanName = raw.tryGet("rate_plan_name") as String?
                val serviceEnd = raw.tryGet("service_end") as String?
                val serviceStart = raw.tryGet("service_start") as String?
                val sid = raw.tryGet("sid") as String?
                val status = raw.tryGet("status") as String?
                val totalDataVolume = raw.optDouble("totalDataVolume").takeIf { !it.isNaN() }
                val updatedAt = (raw.tryGet("updated_at") as String?)?.let {
                    UbiParseDate(it)
                }
                val userId = raw.tryGet("user_id") as String?
                return SIM(
                        iccid,
                        channelId,
                        carrier,
                        dataUsage,
                        expireDate,
                        fullLog,
                        note,
                        platform,
                        ratePlanId,
                        ratePlanName,
                        serviceEnd,
                        serviceStart,
                        sid,
                        status,
                        totalDataVolume,
                        updatedAt,
                        userId
                )
            }
        }

        /**
         * The two fallbacks differ on purpose: id gives an empty string for a missing ICCID, while
         * computedLabel gives the text N/A for display.
         */
        val id: String
            get() = this.iccid ?: ""
        val computedLabel: String
            get() = this.iccid ?: "N/A"
    }

    /**
     * Unlike SIM, this block receives its numeric figures as strings and converts them to Double,
     * while its Int and Boolean fields are cast directly.
     */
    data class Data(
            val iccid: String?,
            val activeDuration: Double?,
            val carrier: UbiSIMCardCarrier?,
            val dataUsage: Double?,
            val expireDate: Date?,
            val deviceStatus: String?,
            val gprsStatus: String?,
            val imeiStatus: String?,
            val imsi: String?,
            val iratePlanName: String?,
            val msisdn: String?,
            val nbCard: Boolean?,
            val openDate: String?,
            val orgId: Int?,
            val orgName: String?,
            val ratePlanId: Int?,
            val realNameCertifystatus: String?,
            val realnameRequired: Boolean?,
            val retainNumber: Boolean?,
            val retainNumberMonth: Int?,
            val speedLimit: Double?,
            val status: String?,
            val testingExpireDate: String?,
            val totalDataVolume: Double?,
            val type: String?,
            val useCountAsVolume: Boolean?,
            val usedDataVolume: Double?,
    ) {
        companion object {
            fun fromJSONObject(raw: JSONObject): Data {
                val iccid = raw.tryGet("iccid") as String? ?: raw.tryGet("ICCID") as String?
                val activeDuration = try {
                    (raw.tryGet("activeDuration") as String?)?.toDouble()
                } catch (e: Exception) {
                    // The cast sits inside the try, so a value held as a JSON number rather than a
                    // string also ends here as null.
                    null
                }
                // FromRaw is called only when the carrier key yields a string. Otherwise carrier
                // stays null.
                val carrier = (raw.tryGet("carrier") as String?)?.let {
                    UbiSIMCardCarrier.FromRaw(it)
                }
                val dataUsage = try {
                    (raw.tryGet("dataUsage") as String?)?.toDouble()
                } catch (e: Exception) {
                    null
                }
                val expireDate = (raw.tryGet("expire_date") as String?)?.let {
                    UbiParseDate(it)
                }
                // These plain casts have no try/catch, so a key holding a different JSON type,
                // such as a string where orgId expects an Int, throws out of fromJSONObject.
                val deviceStatus = raw.tryGet("deviceStatus") as String?
                val gprsStatus = raw.tryGet("gprsStatus") as String?
                val imeiStatus = raw.tryGet("imeiStatus") as String?
                val imsi = raw.tryGet("imsi") as String?
                val iratePlanName = raw.tryGet("iratePlanName") as String?
                val msisdn = raw.tryGet("msisdn") as String?
                val nbCard = raw.tryGet("nbCard") as Boolean?
                val openDate = raw.tryGet("openDate") as String?
                val orgId = raw.tryGet("orgId") as Int?
                val orgName = raw.tryGet("orgName") as String?
                val ratePlanId = raw.tryGet("ratePlanId") as Int?
                val realNameCertifystatus = raw.tryGet("realNameCertifystatus") as String?
                val realnameRequired = raw.tryGet("realnameRequired") as Boolean?
                val retainNumber = raw.tryGet("retainNumber") as Boolean?
                val retainNumberMonth = raw.tryGet("retainNumberMonth") as Int?
                val speedLimit = try {
                    (raw.tryGet("speedLimit") as String?)?.toDouble()
                } catch (e: Exception) {
                    null
                }
                val status = raw.tryGet("status") as String?
                val testingExpireDate = raw.tryGet("testingExpireDate") as String?
                val totalDataVolume = try {
                    (raw.tryGet("totalDataVolume") as String?)?.toDouble()
                } catch (e: Exception) {
                    null
                }
                val type = raw.tryGet("type") as String?
                val useCountAsVolume = raw.tryGet("useCountAsVolume") as Boolean?
                val usedDataVolume = try {
                    (raw.tryGet("usedDataVolume") as String?)?.toDouble()
                } catch (e: Exception) {
                    null
                }
                return Data(
                        iccid,
                        activeDuration,
                        carrier,
                        dataUsage,
                        expireDate,
                        deviceStatus,
                        gprsStatus,
                        imeiStatus,
                        imsi,
                        iratePlanName,
                        msisdn,
                        nbCard,
                        openDate,
                        orgId,
                        orgName,
                        ratePlanId,
                        realNameCertifystatus,
                        realnameRequired,
                        retainNumber,
                        retainNumberMonth,
                        speedLimit,
                        status,
                        testingExpireDate,
                        totalDataVolume,
                        type,
                        useCountAsVolume,
                        usedDataVolume
                )
            }
        }

        val id: String
            get() = this.iccid ?: ""
        val computedLabel: String
            get() = this.iccid ?: "N/A"
    }

    /**
     * The sim status wins over the data status. When both are null, the literal text "null" is
     * passed, so fromRaw always receives a non-null string. For example, sim = null with
     * data.status = "active" passes "active".
     */
    val computedStatus: UbiSIMCardStatus
        get() = UbiSIMCardStatus.fromRaw(sim?.status ?: (data?.status ?: "null"))

    /**
     * Only sim.expireDate is consulted. A past date shows the localized Expired string, a future
     * one shows its formatted timestamp, and a missing sim block or date shows N/A.
     */
    fun formattedExpired(context: Context): String = sim?.expireDate?.let {
        if (it.isExpired()) {
            context.getString(R.string.Expired)
        } else it.formattedYYYYMMDDHHmmss
    } ?: "N/A"

    val formattedDataUsage: String
        get() {
            // Usage prefers the data block and falls back to the sim block. SIM values come from
            // optDouble and are null when absent, so a missing figure on both blocks shows N/A
            // below.
            val x = data?.dataUsage ?: sim?.dataUsage
            // Used and total are chosen independently, so a result can mix sources. For example,
            // data.dataUsage = 40.0 with data.totalDataVolume = null and sim.totalDataVolume =
            // 1024.0 shows 40 against 1024 from the sim block.
            val y = data?.totalDataVolume ?: sim?.totalDataVolume
            if (x != null && y != null) {
                // The two figures are formatted with different arguments to the format extension,
                // then joined with " / " and given a single MB suffix.
                return x.format(0 to 1) + " / " + y.format(".0") + " MB"
            } else {
                return "N/A"
            }
        }


    companion object {
        /**
         * A block is parsed only when its key yields a JSONObject, so a payload with neither key
         * still builds a profile with both blocks null. Every derived property then falls back to
         * N/A or to the "null" status.
         */
        fun fromJSONObject(raw: JSONObject): UbiSIMCardProfile {
            val data = (raw.tryGet("data") as JSONObject?)?.let {
                Data.fromJSONObject(it)
            }
            val sim = (raw.tryGet("sim") as JSONObject?)?.let {
                SIM.fromJSONObject(it)
            }
            return UbiSIMCardProfile(data, sim)
        }
    }
}
