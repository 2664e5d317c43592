/*
 * Shows the custom server panel in a dialog while the provider state reports it as presented, and
 * sends each cancel or submit choice back to that state as a result, carrying the entered value on
 * submit.
 */
package com.melrorio.android.iotconsole.components.ubi_custom_server_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiCustomServerProviderModifier(providerState: UbiCustomServerProviderState) {
    // Emits run in this scope, which is cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    val isPresented = providerState.isPresented.collectAsState(initial = false)
    val initVal = providerState.initValue.collectAsState()

    // The dialog is closed only through the panel's cancel/submit results.
    if (isPresented.value) Dialog(onDismissRequest = { }) {
        UbiCustomServerProviderPanel(
            initValue = initVal.value,
            onClickDismiss = { scope.launch { providerState.result.emit(UbiCustomServerProviderState.Result.Cancel) } },
            onSubmit = { scope.launch { providerState.result.emit(UbiCustomServerProviderState.Result.Submit(it)) } }
        )
    }
}
