/*
 * Holds one vConfig entry's raw "u" and "h" strings and derives visibility, state kind and unit
 * from them.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldUnit

data class UbiChannelVConfigItem(
    val u: String?,
    val h: String?
) {
    /**
     * Only an h of exactly "1" hides the item; null or any other value counts as visible.
     */
    val isVisible get() = h != "1"
    val isSwitchState get() = u == "60"
    val isDetectionState get() = u == "30"
    val unit get() = UbiChannelFieldUnit(u)
    fun isUnitCustomizable(): Boolean {
        val customizableUnits = listOf("519","520","521","522")
        return customizableUnits.any { it == u }
    }

    companion object{
        val vConfigVisible = "0"
        val VconfigHidden = "1"
    }
}
