/*
 * Shows a photo-picker dialog while the state's isPresented flow reads true, and reports the
 * panel's cancel, submit or error outcome back through that state's result as a Result value.
 */
package com.melrorio.android.iotconsole.components.ubi_photo_picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiPhotoPickerModifier(
    providerState: UbiPhotoPickerState
) {
    val coroutineScope = rememberCoroutineScope()
    // Starts as false, so nothing is shown until the flow emits true.
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    if (isPresented) {
        // Dismiss requests are ignored, so the dialog closes only when isPresented turns false,
        // which this function never sets itself.
        Dialog(onDismissRequest = { /* 不可取消 */ }) {
            UbiPhotoPickerPanel(
                onCancel = {
                    coroutineScope.launch {
                        providerState.result.emit(UbiPhotoPickerState.Result.Cancel)
                    }
                },
                onSubmit = { uri ->
                    coroutineScope.launch {
                        providerState.result.emit(UbiPhotoPickerState.Result.Submit(uri))
                    }
                },
                onError = { ubiError ->
                    coroutineScope.launch {
                        providerState.result.emit(UbiPhotoPickerState.Result.Error(ubiError))
                    }
                }
            )
        }
    }
}
