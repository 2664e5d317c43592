/*
 * Shows the top-up panel in a dialog, but only while the state's presented flow is true and its
 * activity flow holds an activity. The panel's outcome goes back through the state's result flow.
 * Both flows start as false and null, so nothing shows until they emit.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiTopUpProviderModifier(providerState: UbiTopUpProviderState) {
    val scope = rememberCoroutineScope()
    val isPresentedState = providerState.isPresented.collectAsState(initial = false)
    val activityState = providerState.activity.collectAsState(initial = null)

    val isPresented = isPresentedState.value
    val activity = activityState.value

    fun onResult(status: String, result: String) {
        // The emit runs in a coroutine because it may suspend.
        scope.launch {
            providerState.result.emit(UbiTopUpProviderState.Result.Submit(status, result))
        }
    }

    fun onCancel() {
        scope.launch {
            providerState.result.emit(UbiTopUpProviderState.Result.Cancel)
        }
    }

    if (activity != null) {
        if (isPresented) {
            // The empty dismiss handler keeps back presses and outside taps from closing the
            // dialog. Only the panel's own buttons emit a result.
            Dialog(onDismissRequest = {}) {
                // The activity captured when the parent composed is used for the dialog content
                UbiTopUpProviderPanel(
                    activity = activity,
                    onClickDismiss = { onCancel() },
                    onSubmit = { status, result -> onResult(status, result) }
                )
            }
        }
    }
}
