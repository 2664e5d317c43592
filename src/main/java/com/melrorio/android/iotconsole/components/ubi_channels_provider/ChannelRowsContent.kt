/*
 * Returns a lazy-list builder that draws each filtered channel row, checked when that row is
 * present in the shared selection list.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun channelRowsContent(
    channelRowsFiltered: MutableState<List<ChannelRow>>,
    selected: SnapshotStateList<ChannelRow>,
    mode: UbiChannelsProviderPanelMode
): LazyListScope.() -> Unit = {
    items(channelRowsFiltered.value) {
        val isChecked = selected.indexOf(it) != -1

        // The click handler is remembered per mode and selection list, so rows reuse one callback
        // until either of them changes.
        BuildChannelRow(it, isChecked, remember(mode, selected) { rowClickHandler(mode, selected) })
    }
}
