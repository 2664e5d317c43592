/*
 * Turns a web API error code into a localized message. Each known code gets its own fixed string
 * resource, and any other code gets a generic message that carries both the code and its
 * description. One shared instance is exposed through the companion object.
 */
package com.melrorio.android.iotconsole.services.error

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.computedLabel
import com.melrorio.android.iotconsole.entities.account.fromJSONObject

import org.json.JSONObject

/**
 * web api error decoder
 */
class UbiServerErrorDecoder {
    /**
     * raw is only read for device_attached_by_other_user, where the owner object becomes an
     * account label, or N/A when it is absent. For request_too_fast, "(N)" is appended when
     * errorDesc contains 429, otherwise "(P)".
     */
    fun decode(context: Context, errorCode: String, errorDesc: String, raw: JSONObject?): String = when(errorCode) {
        "email_address_exist" -> context.getString(R.string.Error_8008)
        "invalid_activation_code" -> context.getString(R.string.Error_8001)
        "device_attached_by_other_user" -> context.getString(
            R.string.Error_8009,
            raw?.optJSONObject("owner")?.let { UbiAccount.fromJSONObject(it).computedLabel } ?: "N/A"
        )
        "request_too_fast" -> "${context.getString(R.string.Error_8002)} ${if (errorDesc.indexOf("429") != -1) "(N)" else "(P)"}"
        "permission_denied" -> context.getString(R.string.Error_8005)
        "wrong_password" -> context.getString(R.string.Error_8003)
        "max_virtual_fields_per_channel_reached" -> context.getString(R.string.Error_8007)
        "invalid_channel_id" -> context.getString(R.string.Error_8004)
        "permission_denied_force_log_off" -> context.getString(R.string.Error_8006)
        else -> context.getString(R.string.Error_8998, "$errorCode, $errorDesc")
    }

    companion object {
        val singleton = UbiServerErrorDecoder()
    }
}
