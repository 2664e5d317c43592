/*
 * Shows a modal sensor-picker dialog driven by a UbiSensorsProviderState, whose flows supply
 * visibility, title, initial sensor and sensor list, while user choices go back as Result values
 * emitted on its result flow. This composable never hides the dialog itself; it stays until
 * isPresented emits false.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiSensorsProviderModifier(providerState: UbiSensorsProviderState) {
    val scope = rememberCoroutineScope()

    // Starts as false, so nothing is drawn before isPresented first emits.
    val presented by providerState.isPresented.collectAsState(false)
    val title by providerState.title.collectAsState()
    val initSensor by providerState.initChannelSensor.collectAsState()
    val channelSensors by providerState.channelSensors.collectAsState()

    if (presented) {
        Dialog(
            onDismissRequest = {
                // dismissing is not allowed
            }
        ) {
            UbiSensorsProviderPanel(
                onClickDismiss = {
                    scope.launch {
                        // Cancel comes only from the panel's dismiss button, since back presses
                        // and outside taps are ignored above.
                        providerState.result.emit(UbiSensorsProviderState.Result.Cancel)
                    }
                },
                title = title,
                initChannelSensor = initSensor,
                channelSensors = channelSensors,
                onSubmit = {
                    scope.launch {
                        // emit suspends, so it runs in the composition's coroutine scope rather
                        // than in the click callback.
                        providerState.result.emit(UbiSensorsProviderState.Result.Submit(it))
                    }
                }
            )
        }
    }
}
