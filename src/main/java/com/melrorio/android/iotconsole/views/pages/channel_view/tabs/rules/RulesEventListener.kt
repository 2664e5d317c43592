/*
 * Listens to the app-wide generic event stream. For each RulesChanged event it reloads the
 * channel's rules and then increments the shared reloadCounter; other events are ignored.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

internal class RulesEventListener(private val context: Context, private val channel: UbiChannel) {
    suspend fun run() {
        // collect suspends run() for as long as the flow keeps emitting, so it ends only when its
        // coroutine is cancelled.
        UbiEventSystem.singleton.eventsGeneric.collect {
            if (it == UbiGenericEvent.RulesChanged) {
                loadChannelRules(context, channel.channelId)
                reloadCounter.value += 1
            }
        }
    }
}
