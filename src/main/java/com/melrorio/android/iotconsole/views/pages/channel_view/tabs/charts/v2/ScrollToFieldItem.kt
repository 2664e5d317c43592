/*
 * Animates a lazy list to the index held in an item's value.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.foundation.lazy.LazyListState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.Item

suspend fun scrollToFieldItem(
    item: Item,
    listState: LazyListState
) {
    // A null value skips scrolling, and a value whose text is not an integer makes toInt throw;
    // "3" scrolls to index 3.
    item.value?.toString()?.also {
        listState.animateScrollToItem(it.toInt())
    }
}
