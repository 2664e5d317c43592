/*
 * Shows the chart options panel in a dialog while the state says it is presented, and reports the
 * panel's cancel or submit as Result events on the state's result flow.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog

import kotlinx.coroutines.launch

@Composable
fun UbiChartViewOptionsProviderModifier(providerState: UbiChartViewOptionsProviderState) {
    // Launching in this scope lets the panel's plain callbacks emit results.
    val scope = rememberCoroutineScope()
    // Initial false keeps the dialog hidden until this flow first emits; the three flows below are
    // read through their current value.
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val channel by providerState.channel.collectAsState()
    val initPeriod by providerState.initPeriod.collectAsState()
    val initMisc by providerState.initMisc.collectAsState()
    if (isPresented) {
        // Outside taps do nothing; the panel's cancel action closes the options.
        Dialog(
            onDismissRequest = {},
        ) {
            // The callbacks only emit results; hiding the dialog is left to whatever clears
            // isPresented.
            UbiChartViewOptionsProviderPanel(
                onClickDismiss = {
                    scope.launch { providerState.result.emit(UbiChartViewOptionsProviderState.Result.Cancel) }
                },
                channel = channel,
                initPeriod = initPeriod,
                initMisc = initMisc,
                onSubmit = { period, misc ->
                    scope.launch { providerState.result.emit(UbiChartViewOptionsProviderState.Result.Submit(period, misc)) }
                },
            )
        }
    }
}
