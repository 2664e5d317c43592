/*
 * Loads every channel off the main thread and keeps the ones that pass the filter as rows. It then
 * rebuilds the shared selection from the initial channels whose channelId matches a row, and
 * Single mode keeps only the first match. Any exception is swallowed, so the states keep whatever
 * was written before the failure.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.allChannels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChannelRows(
    initChannels: List<UbiChannel>,
    selected: SnapshotStateList<ChannelRow>,
    mode: UbiChannelsProviderPanelMode,
    context: Context,
    channelFilter: (UbiChannel) -> Boolean,
    channelRows: MutableState<List<ChannelRow>?>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            UbiChannel.allChannels(context)
        }

        val tmpList = response.map {
                ChannelRow(
                    it
                )
            }
            .filter { channelFilter(it.channel) }
        channelRows.value = tmpList

        val initRows = mutableListOf<ChannelRow>()
        // Matching follows initChannels order, so the first initial channel with a row decides the
        // Single-mode pick. A channel listed twice adds its row twice.
        initChannels.forEach { channel ->
            channelRows.value?.forEach {
                if (it.channel.channelId == channel.channelId) {
                    initRows.add(it)
                }
            }
        }

        selected.clear()
        when (mode) {
            UbiChannelsProviderPanelMode.Single -> {
                if (initRows.size > 0){
                    selected.add(initRows.first())
                }
            }

            else -> selected.addAll(initRows)
        }

    } catch (_: Exception) {}
}
