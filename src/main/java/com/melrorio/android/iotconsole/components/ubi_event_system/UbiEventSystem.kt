/*
 * Two app-wide event streams built on shared flows that replay nothing, so collectors see only
 * events sent after they subscribe.
 */
package com.melrorio.android.iotconsole.components.ubi_event_system

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object UbiEventSystem {
    val singleton = this

    private val eventsQueue: MutableSharedFlow<UbiEventable> = MutableSharedFlow()
    val events: Flow<UbiEventable> = eventsQueue.asSharedFlow()

    suspend fun send(event: UbiEventable) {
        // Suspends until every current collector has taken the event; with no collectors it
        // returns at once and the event is lost.
        eventsQueue.emit(event)
    }

    // Generic events queue
    private val eventsQueueGeneric: MutableSharedFlow<UbiGenericEvent> = MutableSharedFlow(extraBufferCapacity = 100)
    val eventsGeneric: Flow<UbiGenericEvent> = eventsQueueGeneric.asSharedFlow()



    suspend fun sendGeneric(event: UbiGenericEvent) {
        // Never suspends; if all 100 buffer slots are full, tryEmit returns false and the event is
        // dropped.
        eventsQueueGeneric.tryEmit(event)
    }
}
