package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor

/**
 * Forwards each chosen sensor to setSelected for the shared selected state.
 */
private class SelectSensor(private val selected: MutableState<UbiChannelSensor>) :
    (UbiChannelSensor) -> Unit {
    override fun invoke(it: UbiChannelSensor) {
        setSelected(selected, it)
    }
}
