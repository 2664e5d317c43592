/*
 * Builds lazy-list content that renders one row per filtered channel, marks a row as selected when
 * it is in the shared selection list, and routes clicks to UbiGatewaysProviderPanelSelect with the
 * panel mode.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

fun channelRowsContent(channelRowsFiltered: MutableState<List<ChannelRow>>, selected: SnapshotStateList<ChannelRow>, mode: UbiGatewaysProviderPanelMode): LazyListScope.() -> Unit {
    return {
        // The click lambda is remembered per mode and selection list object, so a new one is built
        // only when either of them changes.
        items(channelRowsFiltered.value) { row ->
            BuildChannelRow(
                row,
                selected.indexOf(row) != -1,
                remember(mode, selected) {
                    { clickedRow: ChannelRow ->
                        UbiGatewaysProviderPanelSelect(selected, mode, clickedRow)
                    }
                }
            )
        }
    }
}
