/*
 * Tracks pending confirm definitions as a queue in the order they were shown. Each show or hide
 * changes the list under its lock and takes a copy. It sends the copy to collectors and only then
 * sets current to the oldest pending entry.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.managers

import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiConfirmDefinition
import kotlinx.coroutines.flow.MutableSharedFlow

object UbiConfirmsManager {
    private val confirms: MutableList<UbiConfirmDefinition> = mutableListOf()
    /**
     * There is no replay or buffer, so emit waits for every collector, and the list is dropped
     * when nobody is subscribed.
     */
    val flow = MutableSharedFlow<List<UbiConfirmDefinition>>()
    @Volatile
    var current: UbiConfirmDefinition? = null

    suspend fun show(definition: UbiConfirmDefinition) {
        val snapshot = synchronized(confirms) {
            confirms += definition
            confirms.toList()
        }

        flow.emit(snapshot)
        // This runs after emit returns, so while collectors are receiving the new list, current
        // still holds the earlier head.
        synchronized(confirms) { current = if (confirms.isNotEmpty()) confirms[0] else null }
    }

    suspend fun hide(definition: UbiConfirmDefinition) {
        val snapshot = synchronized(confirms) {
            confirms -= definition
            confirms.toList()
        }

        flow.emit(snapshot)
        synchronized(confirms) { current = if (confirms.isNotEmpty()) confirms[0] else null }
    }
}
