/*
 * Wraps one migrate-channels run as a suspend function of a CoroutineScope. The channel, context
 * and both provider states are captured at construction, so a caller needs only a scope to start
 * it.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderState
import com.melrorio.android.iotconsole.components.ubi_gateways_provider.UbiGatewaysProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the migrate-channels flow (pick channels, pick a gateway, confirm, migrate) in the scope
 * it is launched in.
 */
class UbiChannelGlanceViewLaunchBlock(
    private val channel: UbiChannel,
    private val context: Context,
    private val channelsProviderState: State<UbiChannelsProviderState>,
    private val gatewaysProviderState: State<UbiGatewaysProviderState>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // invoke returns only when migrateChannelToHub returns, so the coroutine that invokes it
        // carries the whole flow.
        migrateChannelToHub(
            channel,
            context,
            channelsProviderState,
            gatewaysProviderState,
        )
    }
}
