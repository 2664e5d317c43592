/*
 * Shows the timezone panel inside a dialog while the state's isPresented flow is true, and feeds
 * it the state's title and initial timezone. User actions go back out on the state's result flow:
 * Cancel on dismiss, or Submit with the chosen timezone. Each emit is a suspend call, so it runs
 * in a coroutine from rememberCoroutineScope. The dialog's own dismiss request does nothing, so
 * the dialog stays open until isPresented turns false.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiTimezonesProvider(providerState: UbiTimezonesProviderState) {
    val scope = rememberCoroutineScope()
    // The explicit initial value of false keeps the dialog hidden until the flow emits.
    val isPresented = providerState.isPresented.collectAsState(initial = false)
    val title by providerState.title.collectAsState()
    val initTimezone by providerState.initTimezone.collectAsState()

    if (isPresented.value) {
        Dialog(onDismissRequest = {}) {
            UbiTimezonesProviderPanel(
                onClickDismiss = { scope.launch { providerState.result.emit(UbiTimezonesProviderState.Result.Cancel) } },
                title = title,
                initTimezone = initTimezone,
                onSubmit = { timezone ->
                    scope.launch {
                        providerState.result.emit(UbiTimezonesProviderState.Result.Submit(timezone = timezone))
                    }
                }
            )
        }
    }
}
