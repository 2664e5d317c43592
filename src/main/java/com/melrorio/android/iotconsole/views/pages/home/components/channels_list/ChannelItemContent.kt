/*
 * Renders one row of the channels list by looking up the channel at the row's index and passing it
 * to UbiChannelsListItemView. The list view also gets the reference channels, the origin value and
 * the navigation callbacks. Row selection goes through the shared selectedItemIndex state.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components.UbiChannelsListItemView

class ChannelItemContent(
    private val refChannels: List<UbiChannel>,
    private val from: String?,
    private val onNavigateBack: () -> Unit,
    private val onNavigateChannel: (UbiChannel) -> Unit,
    private val onNavigateGateway: (UbiChannel, String?) -> Unit,
    private val selectedItemIndex: MutableState<Int?>,
    private val channelsToShow: MutableState<List<UbiChannel>?>
) {
    /**
     * Renders the channel at [index] of the channels currently shown.
     *
     * @param index position of the item in the lazy list
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The !! throws if channelsToShow is null when a row is drawn, so the list must only call
        // this while a list is set and the index is in range.
        val channel = channelsToShow.value!![index]
        // remember keyed on the state and the index keeps one ItemSelectAction per row across
        // recompositions. For example, row 3's action sets the selection to 3.
        UbiChannelsListItemView(
            channel,
            refChannels,
            from,
            onNavigateBack,
            onNavigateChannel,
            onNavigateGateway,
            remember(selectedItemIndex, index) { ItemSelectAction(index, selectedItemIndex) }
        )
    }
}
