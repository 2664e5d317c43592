/*
 * Shows the channels provider panel in a dialog while the state's presented flag is true, feeding
 * it the state's current values. Panel actions go back through the state's result stream as Submit
 * with the panel's value, or as Cancel.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiChannelsProviderModifier(providerState: UbiChannelsProviderState) {
    // The panel callbacks are not coroutines, so each emit is launched in this scope, which is
    // cancelled when this composable leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val isPresented by providerState.isPresented.collectAsState(false)
    val mode by providerState.mode.collectAsState()
    val title by providerState.title.collectAsState()
    val message by providerState.message.collectAsState()
    val initChannels by providerState.initChannels.collectAsState()
    val filter by providerState.filter.collectAsState()
    val okButtonText by providerState.okButtonText.collectAsState()

    if (isPresented) {
        // The empty handler ignores back presses and outside taps, so only the panel's own submit
        // and dismiss actions send a result.
        Dialog(onDismissRequest = {}) {
            UbiChannelsProviderPanel(
                mode = mode,
                title = title,
                message = message,
                initChannels = initChannels,
                filter = filter,
                onSubmit = {
                    coroutineScope.launch { providerState.result.emit(UbiChannelsProviderState.Result.Submit(it)) }
                },
                okButtonText = okButtonText,
                onClickDismiss = {
                    coroutineScope.launch { providerState.result.emit(UbiChannelsProviderState.Result.Cancel) }
                }
            )
        }
    }
}
