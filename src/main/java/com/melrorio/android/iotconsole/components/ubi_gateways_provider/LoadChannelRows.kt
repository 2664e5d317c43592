/*
 * Fetches all gateway channels on the IO dispatcher, publishes the channels that pass the filter
 * as rows, then rebuilds the selection from the initially selected channels. If the fetch fails,
 * both states stay as they were, and exceptions after that point are caught and ignored.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.allGateways
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadChannelRows(
    initChannels: List<UbiChannel>,
    selected: SnapshotStateList<ChannelRow>,
    mode: UbiGatewaysProviderPanelMode,
    context: Context,
    filter: (UbiChannel) -> Boolean,
    channelRows: MutableState<List<ChannelRow>?>,
) {
    val allChannels = try {
        withContext(Dispatchers.IO) {
            UbiChannel.allGateways(context)
        }
    } catch (ex: Exception) {
        return
    }
    try {
        val match = allChannels.map { ChannelRow(it) }
        channelRows.value = match.filter { filter(it.channel) }
        // Rows whose channel is among the initially selected channels
        val s = initChannels.flatMap { c ->
            channelRows.value.orEmpty().filter { f -> f.channel.channelId == c.channelId }
        }
        selected.clear()
        // Only rows that passed the filter can match. Single mode keeps just the first match in
        // initChannels order, while other modes keep every match, with duplicates if an initial
        // channel repeats.
        if (mode == UbiGatewaysProviderPanelMode.Single) {
            if (s.isNotEmpty()) {
                selected.add(s.first())
            }
        } else {
            selected.addAll(s)
        }
    } catch (ex: Exception) {
    }
}
