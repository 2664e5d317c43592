/*
 * Collects the shared event system's generic events into a ChannelsEventCollector, so channel or
 * timezone changes reload the list, and suspends while collecting.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context

import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem

internal suspend fun collectGenericEvents(
    viewModel: UbiMyChannelsListUiViewModel,
    context: Context,
) {
    val eventSystem = UbiEventSystem.singleton
    eventSystem.eventsGeneric.collect(ChannelsEventCollector(viewModel, context))
}
