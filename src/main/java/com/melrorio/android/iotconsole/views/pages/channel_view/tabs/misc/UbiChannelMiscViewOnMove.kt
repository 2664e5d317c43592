/*
 * Moves one field within the misc tab's field list during a drag, writing a new list into the
 * shared state or showing an error dialog if the move fails.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.services.utils.ULog
import org.burnoutcrew.reorderable.ItemPosition

suspend fun UbiChannelMiscViewOnMove(
    from: ItemPosition,
    to: ItemPosition,
    context: Context,
    availableFields: MutableState<List<UbiChannelField>>
) {
    try {
        ULog("UbiChannelMiscItemDeviceSlot1:onMove:$from:$to")
        // List positions are offset by the two items shown before the fields
        val fromIndex = from.index - 2
        val toIndex = to.index - 2

        val mutableFields = availableFields.value.toMutableList()
        // For example, from.index 3 and to.index 5 give 1 and 3, so [a,b,c,d,e] becomes
        // [a,c,d,b,e]. An index outside the list throws before the reassignment, leaving
        // availableFields unchanged.
        mutableFields.add(toIndex, mutableFields.removeAt(fromIndex))
        // A new list is assigned rather than the old one mutated, so the MutableState sees a
        // changed value and the list recomposes.
        availableFields.value = mutableFields

    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
