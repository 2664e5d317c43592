/*
 * Shows the one-time-code panel while the provider state says it is presented. The panel's dismiss
 * and submit callbacks are turned into Result events emitted on the state's result stream. Title,
 * message and placeholder are collected from the state on each recomposition.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiOTCProviderModifier(providerState: UbiOTCProviderState) {
    val coroutineScope = rememberCoroutineScope()

    // Until the first value arrives, the initial false keeps the panel hidden.
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val title by providerState.title.collectAsState()
    val message by providerState.message.collectAsState()
    val placeholder by providerState.placeholder.collectAsState()

    if(isPresented) {
        UbiOTCProviderPanel(
            onClickDismiss = {
                coroutineScope.launch {
                    // emit suspends, so it runs in the remembered scope, which is cancelled when
                    // this composable leaves composition.
                    providerState.result.emit(UbiOTCProviderState.Result.Cancel)
                }
            },
            onSubmit = {
                coroutineScope.launch {
                    // The value the panel passes to onSubmit is wrapped unchanged in Submit.
                    providerState.result.emit(UbiOTCProviderState.Result.Submit(it))
                }
            },
            title = title,
            message = message,
            placeholder = placeholder,
        )
    }
}
