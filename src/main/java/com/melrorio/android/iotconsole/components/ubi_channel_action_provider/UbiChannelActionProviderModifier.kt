/*
 * Shows a modal dialog hosting the provider panel whenever the state's presented flow is true,
 * filled with the state's current init data. The panel's cancel or submit is sent back by emitting
 * on the state's result flow.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiChannelActionProviderModifier(providerState: UbiChannelActionProviderState) {
    // Coroutines launched here are cancelled when this composable leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The false initial value keeps the dialog hidden until the flow emits true.
    val presented = providerState.isPresented.collectAsState(false)
    val initData = providerState.initData.collectAsState()
    if (presented.value) {
        Dialog(
            onDismissRequest = {
                // Dismiss requests are ignored; the panel reports cancel or submit itself.
            }
        ) {
            UbiChannelActionProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        // emit suspends, so it runs in a launched coroutine, not in the click
                        // callback itself.
                        providerState.result.emit(UbiChannelActionProviderState.Result.Cancel)
                    }
                },
                onSubmit = { data ->
                    coroutineScope.launch {
                        providerState.result.emit(UbiChannelActionProviderState.Result.Submit(data))
                    }
                },
                initData = initData.value
            )
        }
    }
}
