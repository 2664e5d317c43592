/*
 * Maps raw legacy device code strings to enum entries and turns each one into a localized message
 * looked up by resource name at runtime. fromRaw finds the entry by exact string match, and
 * description builds a string resource name from the raw code, falling back to that name itself
 * when the lookup fails.
 */
package com.melrorio.android.iotconsole.services.error

import android.content.Context

/**
 * legacy device codes and their localized descriptions
 */
enum class LegacyCode(val raw: String) {
    // ethernet
    ETH_CABLE_FAILED("501"),
    ETH_IP_FAILED("502"),

    // cellular
    CELLULAR_MODULE_NO_RESPONSE("401"),
    CELLULAR_SIM_CHECK_FAILED("402"),
    CELLULAR_QICSGP_FAILED("403"),
    CELLULAR_CGATT_FAILED("404"),
    CELLULAR_QIACT_FAILED("405"),

    SEARCHING_MOBILE_NETWORK("4100"),

    // wifi
    ACTIVATE_FAILED("301"),
    ACTIVATE_DATA_ERROR("302"),
    WIFI_REASON_AUTH_LEAVE("303"),
    WIFI_REASON_ASSOC_EXPIRE("304"),
    WIFI_REASON_ASSOC_TOOMANY("305"),
    WIFI_REASON_NOT_AUTHED("306"),
    WIFI_REASON_NOT_ASSOCED("307"),
    WIFI_REASON_ASSOC_LEAVE("308"),
    WIFI_REASON_ASSOC_NOT_AUTHED("309"),
    WIFI_REASON_DISASSOC_PWRCAP_BAD("310"),
    WIFI_REASON_DISASSOC_SUPCHAN_BAD("311"),
    WIFI_REASON_IE_INVALID("313"),
    WIFI_REASON_MIC_FAILURE("314"),
    WIFI_REASON_4WAY_HANDSHAKE_TIMEOUT("315"),
    WIFI_REASON_GROUP_KEY_UPDATE_TIMEOUT("316"),
    WIFI_REASON_IE_IN_4WAY_DIFFERS("317"),
    WIFI_REASON_GROUP_CIPHER_INVALID("318"),
    WIFI_REASON_PAIRWISE_CIPHER_INVALID("319"),
    WIFI_REASON_AKMP_INVALID("320"),
    WIFI_REASON_UNSUPP_RSN_IE_VERSION("321"),
    WIFI_REASON_INVALID_RSN_IE_CAP("322"),
    WIFI_REASON_802_1X_AUTH_FAILED("323"),
    WIFI_REASON_CIPHER_SUITE_REJECTED("324"),
    WIFI_REASON_BEACON_TIMEOUT("200"),
    WIFI_REASON_NO_AP_FOUND("201"),
    WIFI_REASON_AUTH_FAIL("202"),
    WIFI_REASON_ASSOC_FAIL("203"),
    WIFI_REASON_HANDSHAKE_TIMEOUT("204"),
    WIFI_REASON_CONNECTION_FAIL("205"),
    ;

    companion object {
        /**
         * Each raw value is unique, so at most one entry matches. An unknown input such as "312",
         * which has no entry, gives null.
         */
        fun fromRaw(raw: String) = entries.firstOrNull { it.raw == raw }
    }

    fun description(context: android.content.Context): String {
        // if not found, return "DeviceCodeLegacy_${raw}"
        return try {
            // getIdentifier returns 0 when no resource such as DeviceCodeLegacy_501 exists.
            // getString(0) then throws, and the catch below returns the resource name instead.
            context.getString(context.resources.getIdentifier("DeviceCodeLegacy_$raw", "string", context.packageName))
        } catch (e: Exception) {
            "DeviceCodeLegacy_$raw"
        }
    }
}
