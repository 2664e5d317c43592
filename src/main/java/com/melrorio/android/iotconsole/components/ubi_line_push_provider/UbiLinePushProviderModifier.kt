/*
 * Shows the provider panel in a dialog while the state's presented flow is true. The panel's
 * dismiss and submit callbacks become Result events, which are emitted on the state's result flow
 * from a coroutine scope tied to this composition.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiLinePushProviderModifier(providerState: UbiLinePushProviderState){
    val scope = rememberCoroutineScope()

    // Reads false until the flow emits, so the dialog stays hidden at first.
    val isPresented = providerState.isPresented.collectAsState(false)
    // No initial value is given, so initData must be a StateFlow whose current value is read right
    // away.
    val initData = providerState.initData.collectAsState()

    if(isPresented.value) {
        // Dismissing the dialog from outside does nothing; the panel reports the result.
        Dialog(onDismissRequest = {}) {
            UbiLinePushProviderPanel(
                onClickDismiss = {
                    scope.launch {
                        providerState.result.emit(UbiLinePushProviderState.Result.Cancel)
                    }
                },
                onSubmit = {
                    scope.launch {
                        // Wraps the value that the panel hands to onSubmit.
                        providerState.result.emit(UbiLinePushProviderState.Result.Submit(it))
                    }
                },
                initData = initData.value
            )
        }
    }
}
