/*
 * Collects UbiGenericEvent values for the channel page. ChannelsChanged and TimezoneChanged each
 * start a view-model reload and bump the shared counter, and other events are ignored.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import kotlinx.coroutines.flow.FlowCollector

class UbiChannelEventCollector(
    private val channelViewUiViewModel: UbiChannelPageViewModel,
    private val context: Context,
    private val ubiGenericEventCounter: MutableState<Int>,
) :
    FlowCollector<UbiGenericEvent> {
    override suspend fun emit(event: UbiGenericEvent) {
        if (event == UbiGenericEvent.ChannelsChanged) {
            channelViewUiViewModel.reload(context)
            // The counter is bumped as soon as reload has launched the load, before the new
            // channel has arrived.
            ubiGenericEventCounter.value += 1
        } else if (event == UbiGenericEvent.TimezoneChanged) {
            channelViewUiViewModel.reload(context)
            ubiGenericEventCounter.value += 1
        }
    }


}
