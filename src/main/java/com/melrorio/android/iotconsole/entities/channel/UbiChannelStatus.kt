/*
 * Parses a channel's connectivity status from JSON and turns it into display entries. Each field
 * is read on its own, and a missing or unreadable field becomes null, or false for usb.
 * computedStatusList builds entries in a fixed order: SIM card, Wi-Fi, Ethernet when neither of
 * those is present, then USB. The formatted getters search that list, so they follow the same
 * presence rules.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.R

import org.json.JSONObject

data class UbiChannelStatus(
    val iccid: String?,
    val ssid: String?,
    val mac: String?,
    val usb: Boolean,
    val status: String?,
) {
    companion object {
        /**
         * Shared instance with every field absent, which yields an empty computedStatusList.
         */
        val Empty = UbiChannelStatus(null, null, null, false, null)

        fun FromJSONObject(raw: JSONObject): UbiChannelStatus {
            var iccid: String? = null
            try {
                // getString throws when the key is absent, and the empty catch leaves iccid null.
                // The lowercase key is tried only if the uppercase one gave nothing.
                iccid = raw.getString("ICCID")
            }
            catch (_: Exception) { }

            if (iccid == null) {
                try {
                    iccid = raw.getString("iccid")
                }
                catch (_: Exception) { }
            }
            var ssid: String? = null
            try {
                ssid = raw.getString("ssid")
            }
            catch (_: Exception) { }
            var mac: String? = null
            try {
                mac = raw.getString("mac")
            }
            catch (_: Exception) { }
            var usb: Boolean = false
            try {
                // Only the string "1" counts as connected. For example, "0", "true" or a missing
                // key all leave usb false.
                usb = (raw.getString("usb") == "1")
            }
            catch (_: Exception) { }
            var status: String? = null
            try {
                status = raw.getString("status")
            }
            catch (_: Exception) { }

            return UbiChannelStatus(iccid, ssid, mac, usb, status)
        }
    }

    /**
     * An empty string counts as absent, the same as null. The SSID and MAC checks below follow the
     * same rule.
     */
    fun getHasICCID() : Boolean {
        return ((iccid != null) && (iccid.isNotEmpty()))
    }

    fun getHasSSID() : Boolean {
        return ((ssid != null) && (ssid.isNotEmpty()))
    }

    fun getHasMAC() : Boolean {
        return ((mac != null) && (mac.isNotEmpty()))
    }

    /**
     * Each entry carries a key that joins a type prefix with its value, a drawable resource ID and
     * a display label. For example, Wi-Fi with ssid "Office" has key "SSID:Office" and label
     * "Office".
     */
    sealed class ComputedStatus {
        abstract val key: String
        abstract val icon: Int
        abstract val label: String

        companion object

        data class NetworkMode_WiFi(val ssid: String) : ComputedStatus() {
            override val key: String
                get() = "SSID:$ssid"
            override val icon: Int
                get() = R.drawable.channelstatus_wifi
            override val label: String
                get() = ssid
        }

        data class NetworkMode_SIMCard(val iccid: String) : ComputedStatus() {
            override val key: String
                get() = "ICCID:$iccid"
            override val icon: Int
                get() = R.drawable.channelstatus_sim
            override val label: String
                get() = iccid
        }

        data class NetworkMode_Ethernet(val mac: String) : ComputedStatus() {
            override val key: String
                get() = "MAC:$mac"
            override val icon: Int
                get() = R.drawable.channelstatus_eth
            override val label: String
                get() = mac
        }

        data object USB : ComputedStatus() {
            override val key: String
                get() = "USB"
            override val icon: Int
                get() = R.drawable.channelstatus_usb
            override val label: String
                get() = "USB"
        }
    }

    val computedStatusList: List<ComputedStatus>
        get() {
            val list = ArrayList<ComputedStatus>()
            // The explicit null check lets the compiler smart-cast iccid to String; getHasICCID
            // alone does not.
            if (getHasICCID() && iccid != null) {
                list.add(ComputedStatus.NetworkMode_SIMCard(iccid))
            }
            if (getHasSSID() && ssid != null) {
                list.add(ComputedStatus.NetworkMode_WiFi(ssid))
            }
            // Ethernet is only reported when neither SIM card nor Wi-Fi is present
            if (!getHasICCID() && !getHasSSID() && getHasMAC() && mac != null) {
                list.add(ComputedStatus.NetworkMode_Ethernet(mac))
            }
            // Example: iccid null, ssid "", mac "aa" and usb true gives [Ethernet("aa"), USB].
            // With ssid "x" instead, the result is [WiFi("x"), USB] and the MAC is left out.
            if (usb) {
                list.add(ComputedStatus.USB)
            }

            return list
        }

    fun getFormattedSSID() : String {
        // The list holds at most one Wi-Fi entry, so find returns that one or null. The result is
        // "N/A" whenever getHasSSID is false.
        val formatted = computedStatusList.find { s ->
            when (s) {
                is ComputedStatus.NetworkMode_WiFi -> true
                else -> false
            }
        }
        return if (formatted != null) formatted.label else "N/A"
    }

    fun getFormattedICCID() : String {
        // Works the same way for the SIM card entry, giving "N/A" when iccid is null or empty.
        val formatted = computedStatusList.find { s ->
            when (s) {
                is ComputedStatus.NetworkMode_SIMCard -> true
                else -> false
            }
        }
        return if (formatted != null) formatted.label else "N/A"
    }
}
