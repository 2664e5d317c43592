/*
 * Reloads the my-channels view model when a channels-changed or timezone-changed generic event
 * arrives, and drops every other generic event.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context

import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelsEventCollector(
    private val viewModel: UbiMyChannelsListUiViewModel,
    private val context: Context,
) : FlowCollector<UbiGenericEvent> {

    override suspend fun emit(value: UbiGenericEvent) {
        // Another event that should force a full reload needs its own true branch here.
        val shouldRefreshFor = when(value) {
            UbiGenericEvent.ChannelsChanged -> true
            UbiGenericEvent.TimezoneChanged -> true
            else -> false
        }

        if (shouldRefreshFor) {
            viewModel.reload(context)
        }
    }
}
