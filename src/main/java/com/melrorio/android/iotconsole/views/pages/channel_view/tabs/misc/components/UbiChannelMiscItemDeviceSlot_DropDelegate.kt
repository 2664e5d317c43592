/*
 * Saves a reordered field list as a channel's view preference fields and then broadcasts
 * ChannelsChanged.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import android.content.Context

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveVPrefFields

suspend fun dropViewDelegate(
    context: Context,
    channel: UbiChannel,
    items: List<UbiChannelField>,
) {
    // Saving and sending the event share one try block. If the save fails, no ChannelsChanged
    // event is sent and the error is shown through the dialog dispatcher.
    try {
        channel.saveVPrefFields(context = context, asVPrefFieldProperties(items))
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

// Display indexes start at 1 and follow the list order.
fun asVPrefFieldProperties(items: List<UbiChannelField>): List<UbiChannelVPref.Companion.FieldProperties> {
    // The counter is incremented before each item is built, so the first item gets 1 and the third
    // gets 3.
    var index = 0
    // When a field has no vpref, it keeps its key and new index, but its visibility, unit and
    // boundaries are passed as null.
    return items.map {
        index++
        UbiChannelVPref.Companion.FieldProperties(
            key = it.key,
            index = index,
            visible = it.vpref?.visible,
            unit = it.vpref?.unit,
            upperBoundary = it.vpref?.upperBoundary,
            lowerBoundary = it.vpref?.lowerBoundary,
        )
    }
}
