/*
 * Builds a click handler that, each time it is called, launches a coroutine in the given scope to
 * run UbiGatewaysProviderPanelGoAhead with the selected rows, submit callback and mode.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchGoAhead(
    scope: CoroutineScope,
    selectedChannelList: SnapshotStateList<ChannelRow>,
    onSubmit: (List<UbiChannel>) -> Unit,
    mode: UbiGatewaysProviderPanelMode,
): () -> Unit {
    // Nothing runs until the handler is called, and repeated calls launch separate coroutines.
    return {
        scope.launch {
            UbiGatewaysProviderPanelGoAhead(selectedChannelList, onSubmit, mode)
        }
    }
}
