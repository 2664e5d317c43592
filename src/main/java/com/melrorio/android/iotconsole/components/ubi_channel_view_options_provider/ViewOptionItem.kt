/*
 * Renders one lazy-list item by looking up its row in the shared state by index.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ViewOptionItem(
    index: Int,
    viewOptionRows: MutableState<List<ViewOptionRow>>
) {
    // Indexing throws if index is outside the current list.
    BuildRow(viewOptionRows, viewOptionRows.value[index])
}
