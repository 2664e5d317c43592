/*
 * Shows the chart options panel in a dialog while the provider state reports it as presented,
 * seeding it with the state's current channel, period and misc values, and reports the user's
 * choice by emitting Cancel or Submit into the state's result flow.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiChartViewOptionsProviderModifier(providerState: UbiChartViewOptionsProviderState) {
    val scope = rememberCoroutineScope()
    // Until isPresented emits, the false initial value keeps the dialog hidden; the other three
    // collections take their starting values from the state flows themselves.
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val channel by providerState.channel.collectAsState()
    val initPeriod by providerState.initPeriod.collectAsState()
    val initMisc by providerState.initMisc.collectAsState()

    if (isPresented) {
        // Outside taps are ignored; the panel closes only through cancel or submit.
        Dialog(onDismissRequest = {}) {
            UbiChartViewOptionsProviderPanel(
                onClickDismiss = {
                    scope.launch {
                        providerState.result.emit(UbiChartViewOptionsProviderState.Result.Cancel)
                    }
                },
                channel = channel,
                initPeriod = initPeriod,
                initMisc = initMisc,
                onSubmit = { newPeriod, newMisc ->
                    scope.launch {
                        providerState.result.emit(UbiChartViewOptionsProviderState.Result.Submit(newPeriod, newMisc))
                    }
                }
            )
        }
    }
}
