/*
 * Starts the glance tab's background work. This plain, non-composable function launches, in the
 * caller's coroutine scope, the block that UbiChannelGlanceViewLaunchBlock builds from the
 * channel, the context and the channels and gateways provider states.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderState
import com.melrorio.android.iotconsole.components.ubi_gateways_provider.UbiGatewaysProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun UbiChannelGlanceViewLaunch(
    scope: CoroutineScope,
    channel: UbiChannel,

    // Context(s)
    context: Context,

    // Provider(s)
    channelsProviderState: State<UbiChannelsProviderState>,
    gatewaysProviderState: State<UbiGatewaysProviderState>,
) {
    // launch returns at once and its Job is dropped, so the work stops only when scope is
    // cancelled. Each further call starts another coroutine alongside any still running.
    scope.launch(
        block = UbiChannelGlanceViewLaunchBlock(
            channel,
            context,
            channelsProviderState,
            gatewaysProviderState
        )
    )
}
