/*
 * Shows the two-factor code panel while the provider state reports it as presented. It turns the
 * panel's dismiss and submit callbacks into Result events emitted on the state's result flow.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun Ubi2FACodeProviderModifier(providerState: Ubi2FACodeProviderState) {
    // Emits run in this scope, which is cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as false, so the panel stays hidden until the flow reports true.
    val isPresented = providerState.isPresented.collectAsState(false)
    // No initial value is given, so the flow's current value is used right away.
    val allowRecoveryCode = providerState.allowRecoveryCode.collectAsState()

    // Nothing here sets isPresented back to false, so the panel stays shown until whoever owns the
    // state hides it.
    if (isPresented.value) {
        Ubi2FACodeProviderPanel(
            allowRecoveryCode = allowRecoveryCode.value,
            onClickDismiss = {
                scope.launch {
                    providerState.result.emit(Ubi2FACodeProviderState.Result.Cancel)
                }
            },
            onSubmit = { mode, result ->
                scope.launch {
                    providerState.result.emit(
                        Ubi2FACodeProviderState.Result.Submit(
                            mode,
                            result
                        )
                    )
                }
            }
        )
    }
}
