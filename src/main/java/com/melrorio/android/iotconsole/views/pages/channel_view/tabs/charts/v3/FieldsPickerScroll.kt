package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.foundation.lazy.LazyListState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.Item

/**
 * Scroll the fields picker to the given item (index).
 */
suspend fun scrollFieldsPickerToItem(
    item: Item,
    listState: LazyListState
) {
    // A null value skips the scroll; a non-numeric value makes toInt() throw
    // NumberFormatException.
    item.value?.let {
        listState.animateScrollToItem(it.toString().toInt())
    }
}
