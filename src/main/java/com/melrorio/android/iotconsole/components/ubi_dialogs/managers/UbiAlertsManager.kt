/*
 * Keeps a queue of alert definitions in the order they were shown. show adds to the end, and hide
 * removes the first equal entry. Each call sends a copy of the whole queue to flow, then points
 * current at the oldest entry, or at null once the queue is empty.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.managers

import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiAlertDefinition
import kotlinx.coroutines.flow.MutableSharedFlow

object UbiAlertsManager {
    private val alerts: MutableList<UbiAlertDefinition> = mutableListOf()
    val flow = MutableSharedFlow<List<UbiAlertDefinition>>()
    @Volatile
    var current: UbiAlertDefinition? = null

    suspend fun show(definition: UbiAlertDefinition) {
        val snapshot = synchronized(alerts) {
            alerts += definition
            alerts.toList()
        }

        // The copy is made under the lock but sent outside it, because emit can suspend.
        flow.emit(snapshot)
        synchronized(alerts) { current = if (alerts.isNotEmpty()) alerts[0] else null }
    }

    suspend fun hide(definition: UbiAlertDefinition) {
        val snapshot = synchronized(alerts) {
            alerts -= definition
            alerts.toList()
        }

        flow.emit(snapshot)
        synchronized(alerts) { current = if (alerts.isNotEmpty()) alerts[0] else null }
    }
}
