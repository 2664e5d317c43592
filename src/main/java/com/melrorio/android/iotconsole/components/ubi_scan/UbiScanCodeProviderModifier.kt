/*
 * Shows the scanner in a dialog while the provider state's presentation flow reports true, and
 * turns each scanner action into a Result emitted on the state's result flow for the caller to act
 * on.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiScanCodeProviderModifier(
    providerState: UbiScanCodeProviderState
) {

    // Emit suspends, so the callbacks launch it on this scope; leaving composition cancels the
    // scope and any emit still pending.
    val scope = rememberCoroutineScope()

    // With false as the initial value, nothing is shown until the flow yields true.
    if (providerState.isPresented.collectAsState(false).value) {
        Dialog(
            onDismissRequest = {
                // Dismissing the dialog does nothing; the scanner reports its own result.
            }
        ) {
            UbiScanCodeView(
                onClose = { result ->
                    scope.launch {
                        // A null result means the scanner closed without a code, so it becomes
                        // Cancel instead of Submit.
                        if (result != null) {
                            providerState.result.emit(
                                UbiScanCodeProviderState.Result.Submit(
                                    result
                                )
                            )
                        } else {
                            providerState.result.emit(
                                UbiScanCodeProviderState.Result.Cancel
                            )
                        }
                    }
                },
                onClickInputManually = {
                    scope.launch {
                        providerState.result.emit(UbiScanCodeProviderState.Result.Manually)
                    }
                },
                onClickAlbum = {
                    scope.launch {
                        providerState.result.emit(UbiScanCodeProviderState.Result.Album)
                    }
                }
            )
        }
    }
}
