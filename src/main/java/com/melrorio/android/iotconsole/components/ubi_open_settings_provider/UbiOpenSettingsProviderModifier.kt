/*
 * Shows the settings panel in a dialog while the state's presented flow is true, passing it the
 * current type and message. A dismiss click emits Dismiss into the result flow, and the dialog
 * here never clears isPresented itself.
 */
package com.melrorio.android.iotconsole.components.ubi_open_settings_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog

import kotlinx.coroutines.launch

@Composable
fun UbiOpenSettingsProviderModifier(providerState: UbiOpenSettingsProviderState) {

    val coroutineScope = rememberCoroutineScope()
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val type by providerState.type.collectAsState()
    val message by providerState.message.collectAsState()

    if (isPresented) {
        // The empty onDismissRequest ignores back presses and outside taps, so only the panel's
        // dismiss action reports closing.
        Dialog(onDismissRequest = {}) {
            UbiOpenSettingsProviderPanel(
                type = type,
                message = message,
                onClickDismiss = {
                    coroutineScope.launch {
                        // emit suspends, so it runs in the remembered scope instead of the click
                        // callback.
                        providerState.result.emit(UbiOpenSettingsProviderState.Result.Dismiss)
                    }
                }
            )
        }
    }
}
