/*
 * Collects the shared event system's event stream into a ChannelChangeCollector, and suspends for
 * as long as that stream is being collected.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem

internal suspend fun collectEvents(
    viewModel: UbiMyChannelsListUiViewModel,
    context: Context,
    uiState: State<UbiMyChannelsListUiState>,
) {
    val eventSystem = UbiEventSystem.singleton
    eventSystem.events.collect(ChannelChangeCollector(viewModel, context, uiState))
}
