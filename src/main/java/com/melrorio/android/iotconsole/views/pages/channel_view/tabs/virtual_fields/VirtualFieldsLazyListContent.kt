/*
 * Adds one lazy-list row per virtual field and draws each row with UbiChannelVirtualFieldItemView.
 * Tapping a row opens that field through editVirtualField. Long-pressing a row writes its position
 * into the shared selected index, which the confirm, dismiss and delete actions later clear.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.components.UbiChannelVirtualFieldItemView

internal class VirtualFieldsLazyListContent(
    private val channel: UbiChannel,
    private val selectedItemIndexState: MutableState<Int?>,
    private val onNavigate: (String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // virtualFields must be non-null here, and the row count is read when the items are
        // declared.
        lazyListScope.items(count = virtualFields.value!!.size) { index ->
            val field = virtualFields.value!![index]
            UbiChannelVirtualFieldItemView(
                channel = channel,
                virtualField = field,
                // The field is looked up again when the edit action runs
                onTap = { editVirtualField(channel, virtualFields.value!![index], onNavigate) },
                onLongPress = remember(selectedItemIndexState, index) {
                    {
                        // Storing the position, for example 2 for the third row, keeps that row
                        // selected until another action sets the index back to null.
                        selectedItemIndexState.value = index
                    }
                })
        }
    }
}
