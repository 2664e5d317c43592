/*
 * Builds the callback that receives a permission-request result and routes it. When every
 * permission was granted, it launches the scan through runPermissionScan. Otherwise it launches
 * showPermissionErrors to report the denied ones. Both branches run in the supplied coroutine
 * scope.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a lambda rather than acting directly, so it can be handed out before any result exists;
 * every argument is captured and forwarded unchanged.
 */
internal fun permissionsResultHandler(
    scope: CoroutineScope,
    model: DiagnoseDeviceUiViewModel,
    context: Context,
    scanCodeProviderState: State<UbiScanCodeProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
    photoPickerState: State<UbiPhotoPickerState>,
    onClickScanCode: suspend (
        DiagnoseDeviceUiViewModel,
        Context,
        State<UbiScanCodeProviderState>,
        State<UbiPromptProviderState>,
        State<UbiPhotoPickerState>,
        CoroutineScope
    ) -> Unit
): (Map<String, @JvmSuppressWildcards Boolean>) -> Unit {
    return { permissionsResult ->
        if (permissionsResult.values.all { it }) {
            // The same scope launches this coroutine and is also forwarded to the scan routine as
            // its last argument.
            scope.launch {
                runPermissionScan(
                    model = model,
                    context = context,
                    scanCodeProviderState = scanCodeProviderState,
                    promptProviderState = promptProviderState,
                    photoPickerState = photoPickerState,
                    scope = scope,
                    onClickScanCode = onClickScanCode
                )
            }
        } else {
            scope.launch {
                showPermissionErrors(
                    permissionsResult = permissionsResult,
                    context = context
                )
            }
        }
    }
}
