/*
 * Reloads the SIM card list whenever the shared event system reports that SIM cards changed.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

suspend fun collectSimCardsEvents(context: Context, simCards: MutableState<List<UbiSIMCard>?>) {
    // collect suspends until the flow ends or the coroutine is cancelled, so run this in its own
    // coroutine.
    UbiEventSystem.singleton.eventsGeneric.collect {
        when (it) {
            UbiGenericEvent.SIMCardsChanged -> {
                loadData(context, simCards)
            }

            else -> {}
        }
    }
}
