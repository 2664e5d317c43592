/*
 * Starts a slot click's work on the IO dispatcher without blocking the caller. The parameters go
 * unchanged to onClick: label becomes fieldName, slot becomes deviceSlot and sensor becomes
 * slotSensor. The function returns right after launching, before onClick has run or finished.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import android.content.Context

import com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider.UbiChartViewConfigProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_sensors_provider.UbiSensorsProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.device.UbiDevice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The caller supplies the scope, so cancelling that scope also cancels any click work that has not
 * finished.
 */
internal fun launchSlotClick(
    scope: CoroutineScope,
    context: Context,
    label: String,
    channel: UbiChannel,
    field: UbiChannelField,
    slot: UbiDevice.Slot,
    sensor: UbiChannelSensor,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    chartViewConfigProviderState: UbiChartViewConfigProviderState,
    sensorsProviderState: UbiSensorsProviderState,
    promptProviderState: UbiPromptProviderState,
) {
    // Dispatchers.IO keeps onClick's work off the calling thread. Because launch is used, anything
    // onClick throws goes to the scope's exception handling and does not reach the caller.
    scope.launch(Dispatchers.IO) {
        onClick(
            context = context,
            fieldName = label,
            channel = channel,
            field = field,
            deviceSlot = slot,
            slotSensor = sensor,
            systemConfirmationsProviderState = systemConfirmationsProviderState,
            chartViewConfigProviderState = chartViewConfigProviderState,
            sensorsProviderState = sensorsProviderState,
            promptProviderState = promptProviderState,
        )
    }
}
