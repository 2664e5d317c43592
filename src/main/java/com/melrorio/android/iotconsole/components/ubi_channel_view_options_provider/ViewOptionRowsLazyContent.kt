/*
 * Builds LazyColumn content as a function object that emits one ViewOptionItem per row. Each item
 * receives its index and the shared mutable row list, whose current size sets the count.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

private class ViewOptionRowsLazyContent(
    private val viewOptionRows: MutableState<List<ViewOptionRow>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(viewOptionRows.value.size) { index ->
            ViewOptionItem(index, viewOptionRows)
        }
    }
}
