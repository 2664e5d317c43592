package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPickerOption

internal suspend fun loadChannelRows(
    data: MutableState<UbiChannelActionProviderData?>,
    initData: UbiChannelActionProviderData,
    selectedChannelRow: MutableState<ChannelRow>,
    context: Context,
    supportedCommands: MutableState<List<UbiActionCommandPickerOption>>
) {
    // Must be set before the lookup below, which reads selectedChannelId through data.
    data.value = initData

    // Every row gets icon 0, so no row shows an icon.
    _channelRows.value = loadAllChannels(context).map { channel ->
        ChannelRow(
            channel = channel,
            key = channel.channelId,
            label = channel.computedLabel,
            icon = 0,
        )
    }

    // automatically choose selectedChannelId if present, then auto select first if no selected channel matches
    val selectedChannel = _channelRows.value.firstOrNull {
        it.channel?.channelId == data.value?.selectedChannelId
    }

    val firstChannel = _channelRows.value.firstOrNull()
    // A row matching the saved id wins, otherwise the first row. With no rows, the previous
    // selection is left as it was.
    if (selectedChannel != null) {
        selectedChannelRow.value = selectedChannel
    } else if (firstChannel != null) {
        selectedChannelRow.value = firstChannel
    }

    // Skips the command refresh if data was cleared while the channels loaded.
    if (data.value != null) {
        selectedChannelRowOnChange(
            data = data,
            supportedCommands = supportedCommands,
            context = context,
            thisChannelRow = selectedChannelRow.value
        )
    }
}
