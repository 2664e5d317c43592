/*
 * Shows a dialog holding the binding panel while the state's isPresented flow is true, and sends
 * the user's choice back through the state's result flow as Cancel or as Submit carrying the
 * panel's value.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiWechatBindingProvider(
    providerState: UbiWechatBindingProviderState,
) {
    val scope = rememberCoroutineScope()

    // Starts as false, so no dialog shows until the flow emits true.
    val isPresented by providerState.isPresented.collectAsState(initial = false)

    if (isPresented) {
        // The empty callback means back presses and outside taps do nothing; only the panel's
        // dismiss action produces Cancel.
        androidx.compose.ui.window.Dialog(
            onDismissRequest = {}
        ) {
            UbiWechatBindingProviderPanel(
                onClickDismiss = {
                    scope.launch {
                        providerState.result.emit(
                            UbiWechatBindingProviderState.Result.Cancel
                        )
                    }
                },
                onSubmit = {
                    scope.launch {
                        providerState.result.emit(
                            UbiWechatBindingProviderState.Result.Submit(result = it)
                        )
                    }
                },
            )
        }
    }
}
