/*
 * Wraps a raw JSON reply and reports whether its "device" object is marked activated. Callers must
 * call init before isActivated, because parsedResp is lateinit and the constructor's raw value is
 * never parsed.
 */
package com.melrorio.android.iotconsole.services.remote.channel

import com.melrorio.android.iotconsole.services.error.UbiError

import org.json.JSONObject

data class GetDeviceStatus(val raw: String) {
    private lateinit var parsedResp: JSONObject

    private val device
        get() = parsedResp.optJSONObject("device")

    /**
     * Counts as activated only for the string "1" or the integer 1. A missing device object, or
     * any other type or value, gives false.
     */
    private val activatedStatus
        get() = when (val n = device?.opt("activated_status")) {
            is String -> n == "1"
            is Int -> n == 1
            else -> false
        }

    val isActivated
        get() = activatedStatus


    @Throws(UbiError.InvalidHttpResponse::class)
    fun init(raw: String): GetDeviceStatus {
        try {
            val resp = JSONObject(raw)
            parsedResp = resp
        } catch (e: Exception) {
            e.printStackTrace()
            // Any JSON parse failure is replaced by InvalidHttpResponse, and the cause is only
            // printed.
            throw UbiError.InvalidHttpResponse
        }
        return this
    }
}
