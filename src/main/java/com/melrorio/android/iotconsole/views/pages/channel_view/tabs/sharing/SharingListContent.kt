/*
 * Fills a lazy column with one leading fixed item, then one row per channelSharing entry, with all
 * rows sharing one selection state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class SharingListContent(private val selectedItemIndex: MutableState<Int?>) {

    operator fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(content = ComposableSingletonsUbiChannelSharingView.lambda_1)

        // The count is read once per invoke, so three entries give rows with indexes 0 to 2 after
        // the leading item.
        val count = (channelSharing.value!! as List<*>).size
        // One SharingItemContent serves every row, since rows differ only by the index passed to
        // Item.
        val content = SharingItemContent(selectedItemIndex)
        lazyColumn.items(count) { index ->
            content.apply {
                Item(index = index)
            }
        }
    }

}
