/*
 * Shows a dialog panel for editing an upper and a lower value while isPresented is true, and fills
 * it from initUpper and initLower. Cancel and submit reach the caller as Result values emitted on
 * the result flow. This composable never changes isPresented itself.
 */
package com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiChartViewConfigProviderModifier(providerState: UbiChartViewConfigProviderState) {
    val coroutineScope = rememberCoroutineScope()
    // Starts as false, so no dialog appears before the flow's first value.
    val isPresented by providerState.isPresented.collectAsState(false)
    val initUpper by providerState.initUpper.collectAsState()
    val initLower by providerState.initLower.collectAsState()
    if (isPresented) {
        // Back presses and outside taps emit nothing, so a cancel only comes from the panel's
        // onClickDismiss.
        Dialog(onDismissRequest = {}) {
            UbiChartViewConfigProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        // The emit call suspends, so it runs in the scope remembered with this
                        // composition.
                        providerState.result.emit(UbiChartViewConfigProviderState.Result.Cancel)
                    }
                },
                initUpper = initUpper,
                initLower = initLower,
                onSubmit = { upper, lower ->
                    coroutineScope.launch {
                        providerState.result.emit(
                            UbiChartViewConfigProviderState.Result.Submit(
                                upper = upper,
                                lower = lower
                            )
                        )
                    }
                }
            )
        }
    }
}
