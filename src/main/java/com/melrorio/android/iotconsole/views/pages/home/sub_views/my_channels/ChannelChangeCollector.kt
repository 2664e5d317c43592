/*
 * Applies live MQTT account messages to the channel list on screen. Each emitted event is checked
 * for being an account message whose channelId matches a channel in the current UI state. Its feed
 * values are merged into a copy of that channel, and the whole list is handed back to the view
 * model with that channel swapped in. Every other event is ignored.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventable
import com.melrorio.android.iotconsole.entities.channel.v2.combineLatest
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelChangeCollector(
    private val viewModel: UbiMyChannelsListUiViewModel,
    private val context: Context,
    private val uiState: State<UbiMyChannelsListUiState>,
) : FlowCollector<UbiEventable> {

    override suspend fun emit(value: UbiEventable) {
        val channelEvent = value as? UbiMQTTClientService.MQTTMessageFromAccountReceived
        val changedChannel = (uiState.value.channels
            ?.find { it.channelId == (channelEvent?.message?.channelId ?: "") })
        // Nothing happens if the list isn't loaded yet, the event is another kind, or no channel
        // matches the message.
        if (uiState.value.channels != null && channelEvent != null && changedChannel != null) {
            val webSocketLastValues = channelEvent.message.feeds.map { it.asLastValue }
            // Merge the MQTT feed values into a copy of the channel
            val newChangedChannel = changedChannel.copy().combineLatest(
                webSocketLastValues,
                channelEvent.message.createdAt,
            )

            // Replacement is by equality with changedChannel, so every entry equal to it gets the
            // merged copy.
            viewModel.reloadWithNewChannels(
                context = context,
                newChannels = uiState
                    .value
                    .channels!!
                    .map { chl -> if (chl == changedChannel) newChangedChannel else chl },
            )
        }
    }
}
