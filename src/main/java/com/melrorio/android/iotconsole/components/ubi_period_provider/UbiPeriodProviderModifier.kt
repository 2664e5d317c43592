/*
 * Shows the period picker panel while the shared provider state reports it as presented, and
 * passes it the state's modes, title, initial range and date bounds. The panel's dismiss and
 * submit callbacks come back as Cancel or Submit results, emitted on the state's result flow. Each
 * input is collected as Compose state, so a change recomposes the panel.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiPeriodProviderModifier(providerState: UbiPeriodProviderState) {
    val coroutineScope = rememberCoroutineScope()
    // Starts as false, so the panel stays hidden until the flow emits true.
    val isPresented by providerState.isPresented.collectAsState(false)
    val allowedModes by providerState.allowedModes.collectAsState()
    val title by providerState.title.collectAsState()
    val initBegin by providerState.initBegin.collectAsState()
    val initEnd by providerState.initEnd.collectAsState()
    val minDate by providerState.minDate.collectAsState()
    val maxDate by providerState.maxDate.collectAsState()

    if (isPresented) {
        val panelVisible by remember { mutableStateOf(true) }
        if (panelVisible) {
            UbiPeriodProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        // emit suspends, so it runs in the composable's scope, which is cancelled
                        // when this leaves composition.
                        providerState.result.emit(UbiPeriodProviderState.Result.Cancel)
                    }
                },
                onSubmit = {
                    coroutineScope.launch {
                        providerState.result.emit(
                            UbiPeriodProviderState.Result.Submit(it)
                        )
                    }
                },
                allowedModes = allowedModes,
                title = title,
                initBegin = initBegin, initEnd = initEnd,
                minDate = minDate, maxDate = maxDate,
            )
        }
    }
}
