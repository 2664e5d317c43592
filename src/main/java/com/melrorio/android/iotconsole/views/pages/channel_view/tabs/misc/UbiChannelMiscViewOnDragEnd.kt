/*
 * Handles the end of a drag in the misc tab by logging the start and end indices and then passing
 * the channel and the current field order to dropViewDelegate.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.services.utils.ULog
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components.dropViewDelegate

suspend fun UbiChannelMiscViewOnDragEnd(startIndex: Int, endIndex: Int, context: Context, channel: UbiChannel, availableFields: MutableState<List<UbiChannelField>>) {
    ULog("UbiChannelMiscItemDeviceSlot1:onDragEnd:$startIndex:$endIndex")
    // availableFields.value is read at call time, so whatever order the list holds at that moment
    // is what gets handed over.
    dropViewDelegate(
        context = context,
        channel = channel,
        items = availableFields.value
    )
}
