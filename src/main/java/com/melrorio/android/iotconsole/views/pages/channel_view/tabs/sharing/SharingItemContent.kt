/*
 * Draws one row of the sharing list. It looks up the entry at the given index in channelSharing
 * and shows it with a click handler that selects that row.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSharing
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing.components.UbiChannelSharingItemView

class SharingItemContent(private val selectedItemIndex: MutableState<Int?>) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The list is read again on each composition, and index must lie within its bounds.
        val sharing = (channelSharing.value!! as List<*>)[index] as UbiChannelSharing

        // Keyed on the state and the index, so recomposition reuses the same SelectItemAction
        // until either key changes.
        val onClick = remember(selectedItemIndex, index) {
            SelectItemAction(selectedItemIndex, index)
        }

        UbiChannelSharingItemView(
            sharing,
            onClick
        )
    }

}
