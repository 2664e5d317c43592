/*
 * Shows the binding-code panel while the provider state reports it as presented, fed with the
 * current title, type and placeholder, and reports the user's choice back by emitting Cancel or
 * Submit into the state's result flow.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiSendBindingCodeProvider(providerState: UbiSendBindingCodeProviderState) {

    val coroutineScope = rememberCoroutineScope()

    // The explicit initial value of false keeps the panel hidden until the isPresented flow first
    // emits.
    val isPresentedState = providerState.isPresented.collectAsState(initial = false)
    // These are collected without an initial value, so each reads its state flow's current value.
    val typeState = providerState.type.collectAsState()
    val titleState = providerState.title.collectAsState()
    val placeholderState = providerState.placeholder.collectAsState()

    if (isPresentedState.value) {
        val visible = remember { mutableStateOf(true) }
        if (visible.value) {
            val title = titleState.value
            val type = typeState.value
            val placeholder = placeholderState.value
            UbiSendBindingCodeProviderPanel(
                onClickDismiss = {
                    // dismiss
                    coroutineScope.launch {
                        // emit suspends, so it runs in the remembered scope, which is cancelled
                        // when this composable leaves composition.
                        providerState.result.emit(UbiSendBindingCodeProviderState.Result.Cancel)
                    }
                },
                title = title,
                type = type,
                placeholder = placeholder
            ) {
                // The panel's trailing lambda passes its argument, which is wrapped in Submit.
                coroutineScope.launch {
                    // send message to provider state
                    providerState.result.emit(UbiSendBindingCodeProviderState.Result.Submit(it))
                }
            }
        }
    }
}
