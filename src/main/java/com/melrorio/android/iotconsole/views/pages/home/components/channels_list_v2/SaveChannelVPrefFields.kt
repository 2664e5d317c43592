/*
 * Saves custom field values for the channel at the selected index by passing the field properties
 * and context to that channel's saveVPrefFields.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveVPrefFields

/**
 * 保存自定义字段值
 */
internal suspend fun saveChannelVPrefFields(
    channels: List<UbiChannel>,
    context: Context,
    channelVPrefFieldProperties: List<UbiChannelVPref.Companion.FieldProperties>,
    selectedItemIndexState: MutableState<Int?>
) {
    // The selected index must be non-null and within channels, or this throws before anything is
    // saved.
    val selectedChannel = channels[selectedItemIndexState.value!!]
    selectedChannel.saveVPrefFields(context, channelVPrefFieldProperties)
}
