/*
 * Shows a modal gateway-picker dialog driven by a shared state holder. Each of its flows is
 * collected into Compose state, and while isPresented is true the panel is rendered with those
 * values. Submit and dismiss actions become Result events emitted on the holder's result flow.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiGatewaysProviderModifier(providerState: UbiGatewaysProviderState) {
    // The result flow's emit suspends, so the click callbacks launch it here; this scope is
    // cancelled when the composable leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // false is shown until the flow first emits.
    val isPresented by providerState.isPresented.collectAsState(false)
    val mode by providerState.mode.collectAsState()
    val title by providerState.title.collectAsState()
    val message by providerState.message.collectAsState()
    val initChannels by providerState.initChannels.collectAsState()
    val filter by providerState.filter.collectAsState()
    val okButtonText by providerState.okButtonText.collectAsState()

    if (isPresented) {
        // Back presses and outside taps do nothing, so the dialog stays up until isPresented turns
        // false.
        Dialog(onDismissRequest = {}) {
            UbiGatewaysProviderPanel(
                mode = mode,
                title = title,
                message = message,
                initChannels = initChannels,
                filter = filter,
                onSubmit = { coroutineScope.launch { providerState.result.emit(UbiGatewaysProviderState.Result.Submit(it)) } },
                okButtonText = okButtonText,
                onClickDismiss = { coroutineScope.launch { providerState.result.emit(UbiGatewaysProviderState.Result.Cancel) } }
            )
        }
    }
}
