/*
 * Shows a modal picker dialog driven by UbiChannelFieldsProviderState: its flows supply
 * visibility, title, field list and initial field, and the user's cancel or submit goes back
 * through its result flow. Closing the dialog is left to whatever updates isPresented.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiChannelFieldsProviderModifier(
    providerState: UbiChannelFieldsProviderState,
) {
    val coroutineScope = rememberCoroutineScope()
    // An explicit initial of false keeps the dialog hidden until the presence flow first emits.
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val title by providerState.title.collectAsState()
    val channelFields by providerState.channelFields.collectAsState()
    val initChannelField by providerState.initChannelField.collectAsState()

    if (isPresented) {
        // Dismiss requests are ignored, so back presses and outside taps never close the dialog;
        // it ends only through onClickDismiss or onSubmit.
        Dialog(onDismissRequest = { }) {
            UbiChannelFieldsProviderPanel(
                onClickDismiss = {
                    coroutineScope.launch {
                        // emit is a suspend call, so it runs in the composition-bound scope; the
                        // dialog itself stays shown until isPresented changes.
                        providerState.result.emit(UbiChannelFieldsProviderState.Result.Cancel)
                    }
                },
                title = title,
                channelFields = channelFields,
                field = initChannelField,
                onSubmit = { field ->
                    coroutineScope.launch {
                        providerState.result.emit(UbiChannelFieldsProviderState.Result.Submit(field))
                    }

                }
            )
        }
    }
}
