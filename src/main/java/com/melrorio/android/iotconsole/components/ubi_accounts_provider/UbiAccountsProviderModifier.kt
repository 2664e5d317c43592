/*
 * Shows the accounts panel in a dialog while the state's presented flow is true, and turns the
 * panel's callbacks into results emitted on the state's result flow. Emits run in a scope tied to
 * this composition.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiAccountsProviderModifier(providerState: UbiAccountsProviderState) {

    val coroutineScope = rememberCoroutineScope()

    // Starts as false, so no dialog is shown until the flow delivers its first value.
    val isPresented by providerState.isPresented.collectAsState(false)
    val title by providerState.title.collectAsState()

    if (isPresented) {
        // Outside taps and back presses emit nothing; only onClickDismiss reports Cancel.
        Dialog(onDismissRequest = {}) {
            UbiAccountsProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        providerState.result.emit(UbiAccountsProviderState.Result.Cancel)
                    }
                },
                onSubmit = { account ->
                    coroutineScope.launch {
                        // Nothing is submitted when no account was chosen
                        if (account != null) {
                            providerState.result.emit(UbiAccountsProviderState.Result.Submit(account))
                        }
                    }
                },
                title = title,
            )
        }
    }

}
