/*
 * Builds the click callback that changes the shared selection list, which channelRowsContent reads
 * to mark rows checked.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.runtime.snapshots.SnapshotStateList

// Single mode replaces the selection; otherwise the row is toggled.
internal fun rowClickHandler(
    mode: UbiChannelsProviderPanelMode,
    selected: SnapshotStateList<ChannelRow>
): (ChannelRow) -> Unit = { row ->

    when (mode) {
        UbiChannelsProviderPanelMode.Single -> {
            selected.clear()
            selected.add(row)
        }
        else -> if (selected.indexOf(row) != -1) {
            // removeAll with rowMatcher drops every equal entry, so duplicate rows added while
            // loading are cleared with one tap.
            selected.removeAll(rowMatcher(row))
        } else {
            selected.add(row)
        }
    }
}
