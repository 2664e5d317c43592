package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor

/**
 * Stores each chosen sensor in the shared selected state.
 */
private class SelectSensor(private val selected: MutableState<UbiChannelSensor>) :
    (UbiChannelSensor) -> Unit {
    override fun invoke(it: UbiChannelSensor) {
        selected.value = it
    }
}
