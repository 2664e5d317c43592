/*
 * Turns a raw carrier string into one of three fixed carriers, or into a Global that keeps the
 * original text. Each carrier maps back to a key and a localized label, and Global's label shows
 * its text uppercased.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context

import com.melrorio.android.iotconsole.R

sealed class UbiSIMCardCarrier {

    object CMCC : UbiSIMCardCarrier()

    object UniCOM : UbiSIMCardCarrier()

    object ChinaNet : UbiSIMCardCarrier()

    data class Global(val key1: String) : UbiSIMCardCarrier()

    // Raw data
    companion object {

        /**
         * Each comparison lowercases first, so "CMCC" gives CMCC. Other text such as "Xyz" becomes
         * Global("Xyz") with its case kept, so key returns it unchanged.
         */
        fun FromRaw(raw: String): UbiSIMCardCarrier = when {
            raw.lowercase() == "cmcc" -> CMCC
            raw.lowercase() == "unicom" -> UniCOM
            raw.lowercase() == "chinanet" -> ChinaNet
            else -> Global(raw)
        }

    }

    val key: String get() = when (this) {
        is CMCC -> "cmcc"
        is UniCOM -> "unicom"
        is ChinaNet -> "chinanet"
        is Global -> key1
    }

    // UI
    fun label(context: Context): String = when (this) {
        is CMCC -> context.getString(R.string.UbiSIMCardCarrier_CMCC)
        is UniCOM -> context.getString(R.string.UbiSIMCardCarrier_UniCOM)
        is ChinaNet -> context.getString(R.string.UbiSIMCardCarrier_ChinaNet)
        is Global -> context.getString(R.string.UbiSIMCardCarrier_Global, key1.uppercase())
    }

}
