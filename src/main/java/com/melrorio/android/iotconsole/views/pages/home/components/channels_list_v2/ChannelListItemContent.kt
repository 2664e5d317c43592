/*
 * Draws one row of a lazy channel list. invoke takes the channel at the given index and passes it
 * to UbiChannelsListItemViewV2, along with the shared reference list, the origin and the
 * navigation callbacks. A long press on the row writes that row's index into the selection state
 * that all rows share.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

class ChannelListItemContent(
    private val channels: List<UbiChannel>,
    private val refChannels :List<UbiChannel>,
    private val from: String?,
    private val onNavigateBack: () -> Unit,
    private val onNavigateChannel: (UbiChannel) -> Unit,
    private val onNavigateGateway: (UbiChannel, String?) -> Unit,
    private val selectedItemIndex: MutableState<Int?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within channels. An index past the end throws IndexOutOfBoundsException
        // instead of drawing an empty row.
        val channel = channels[index]
        // Selection callback is kept stable per state and item index
        val onSelect = remember(selectedItemIndex, index) {
            {
                selectedItemIndex.value = index
            }
        }
        UbiChannelsListItemViewV2(
            channel = channel,
            refChannels = refChannels,
            from = from,
            onNavigateBack =  onNavigateBack,
            onNavigateChannel = onNavigateChannel,
            onNavigateGateway = onNavigateGateway,
            onLongPress = onSelect
        )
    }

}
