/*
 * Wraps a renewal JSON object; iccid reads its ICCID field on each access, null when missing.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import org.json.JSONObject

data class UbiSIMCardRenewal(val raw: JSONObject) {

    companion object {
        fun fromRaw(raw: JSONObject) = UbiSIMCardRenewal(raw)
    }

    // Basic
    val iccid get() = raw.optString("ICCID", null)

}
