/*
 * Wraps the JSON of a SIM-card renewal listing and answers whether a given SIM card has
 * auto-renewal. get passes the service's parsedResp to the private factory. The renewal list is
 * rebuilt from raw on every call to getSimcardAutoRenewals, and isSIMCardAutoRenewEnabled relies
 * on it.
 */
package com.melrorio.android.iotconsole.entities.renewals

import android.content.Context
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardRenewal
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.sim_card.listAllSIMCardRenewals
import org.json.JSONArray
import org.json.JSONObject

data class UbiRenewals(
    val raw: JSONObject
){

    fun getSimcardAutoRenewals(): List<UbiSIMCardRenewal> {
        // A missing or non-array "auto_renew_items" falls back to an empty array, so the result is
        // an empty list rather than an error.
        val x = raw.optJSONArray("auto_renew_items") ?: JSONArray()
        // Entries without an "item" object are skipped
        return (0 until x.length())
            .map { x.optJSONObject(it)?.optJSONObject("item")?.let { item -> UbiSIMCardRenewal.fromRaw(item) } }
            .filter { it != null }
            .map { it!! }
    }
    /**
     * A null iccid returns false without parsing; otherwise the result is true if any parsed
     * renewal has an equal iccid.
     */
    fun isSIMCardAutoRenewEnabled(iccid: String?): Boolean {
        return if (iccid == null) {
            false
        } else {
            getSimcardAutoRenewals().any { it.iccid == iccid }
        }
    }

    companion object {

        private fun fromResp(
            _raw: JSONObject
        ): UbiRenewals {
            return UbiRenewals(
                _raw
            )
        }
        fun get(context: Context): UbiRenewals {
            return UbiRemoteService.singleton.listAllSIMCardRenewals(
                context
            ).parsedResp.let {
                fromResp(it)
            }
        }
    }
}
