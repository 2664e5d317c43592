/*
 * Shows the usage logs panel in a modal dialog while the provider state reports it as presented,
 * reading the flag, usage and records from the state's flows. Closing the panel sends a Dismiss
 * result back through the state's result flow.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardUsage
import kotlinx.coroutines.launch

@Composable
fun UbiSIMCardUsageLogsProviderModifier(providerState: UbiSIMCardUsageLogsProviderState) {
    val coroutineScope = rememberCoroutineScope()

    // Reads false until the flow first emits, so nothing shows before then.
    val isPresented by providerState.isPresented.collectAsState(initial = false)

    val simCardUsage: UbiSIMCardUsage? by providerState.simCardUsage.collectAsState()

    val records by providerState.records.collectAsState()

    if (isPresented) {
        // Back presses and outside taps are ignored, so the panel's close action is the only way
        // to dismiss.
        Dialog(onDismissRequest = {}) {
            // With no usage, the dialog stays open but empty.
            simCardUsage?.also {
                UbiSIMCardUsageLogsProviderPanel(
                    onClose = {
                        coroutineScope.launch {
                            // Emitting suspends, so it runs in the composition's coroutine scope.
                            providerState.result.emit(UbiSIMCardUsageLogsProviderState.Result.Dismiss)
                        }
                    },
                    simCardUsage = it,
                    records = records
                )
            }
        }
    }
}
