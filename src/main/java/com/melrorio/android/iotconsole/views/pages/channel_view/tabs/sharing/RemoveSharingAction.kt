/*
 * Removes the sharing at a fixed list position from a channel: it clears the selection, looks up
 * the entry in channelSharing by index, then passes it to removeSharing.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSharing
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

class RemoveSharingAction(
    private val context: Context,
    private val index: Int,
    private val channel: UbiChannel,
    private val selectedItemIndex: MutableState<Int?>
) {

    suspend operator fun invoke() {
        selectedItemIndex.value = null

        // Requires channelSharing to hold a non-null list whose element at index is a
        // UbiChannelSharing, otherwise the lookup or cast throws.
        val sharing = (channelSharing.value!! as List<*>)[index] as UbiChannelSharing
        removeSharing(
            context,
            sharing,
            channel
        )
    }

}
