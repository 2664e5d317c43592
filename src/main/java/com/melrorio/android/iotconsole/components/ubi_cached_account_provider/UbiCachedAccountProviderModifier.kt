/*
 * Shows a dialog panel while the provider state says it is presented, and turns the panel's
 * dismiss, submit and add actions into Result values emitted on the state's result flow. It never
 * hides the dialog itself.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiCachedAccountProviderModifier(providerState: UbiCachedAccountProviderState) {
    val coroutineScope = rememberCoroutineScope()

    // Starts as false, so no dialog is drawn before the flow's first value.
    val isPresented by providerState.isPresented.collectAsState(false)
    val title by providerState.title.collectAsState()

    if (isPresented) {
        // The empty handler means a back press or outside tap neither closes the dialog nor emits
        // a result.
        Dialog(onDismissRequest = { }) {
            UbiCachedAccountProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        // Emitting suspends, so each click launches in the remembered scope, which
                        // is cancelled when this composable leaves composition.
                        providerState.result.emit(UbiCachedAccountProviderState.Result.Cancel)
                    }
                },
                title = title,
                onSubmit = { account ->
                    coroutineScope.launch {
                        providerState.result.emit(UbiCachedAccountProviderState.Result.Submit(account))
                    }
                },
                onRequestAdd = {
                    coroutineScope.launch {
                        providerState.result.emit(UbiCachedAccountProviderState.Result.RequestAdd)
                    }
                }
            )
        }
    }

}
