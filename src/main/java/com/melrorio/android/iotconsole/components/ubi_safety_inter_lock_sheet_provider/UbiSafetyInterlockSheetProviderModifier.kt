/*
 * Shows the interlock panel in a dialog while the provider state reports it as presented, passing
 * it the current channel and feature. Dismiss and submit clicks become Cancel or Submit results
 * emitted on the state's result flow.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiSafetyInterlockSheetProviderModifier(
    providerState: UbiSafetyInterlockSheetProviderState
) {

    val coroutineScope = rememberCoroutineScope()

    // The initial value is false, so nothing is shown until the flow first emits true.
    val isPresented = providerState.isPresented.collectAsState(initial = false)
    val channel = providerState.channel.collectAsState()
    val feature = providerState.feature.collectAsState()

    if (isPresented.value) {
        val showDialog = remember { mutableStateOf(true) }
        if (showDialog.value) {
            // The empty dismiss handler means back presses and outside taps leave the dialog open,
            // so only the panel's callbacks report a result.
            Dialog(onDismissRequest = {}) {
                UbiSafetyInterlockSheetProviderPanel(
                    channel = channel.value,
                    feature = feature.value,
                    onClickDismiss = {
                        coroutineScope.launch {
                            // emit is a suspending call, so it runs in the remembered scope, which
                            // is cancelled if this composable leaves composition.
                            providerState.result.emit(
                                UbiSafetyInterlockSheetProviderState.Result.Cancel
                            )
                        }
                    },
                    onSubmit = { providerEdit ->
                        coroutineScope.launch {
                            providerState.result.emit(
                                UbiSafetyInterlockSheetProviderState.Result.Submit(providerEdit)
                            )
                        }
                    }
                )
            }
        }
    }

}
