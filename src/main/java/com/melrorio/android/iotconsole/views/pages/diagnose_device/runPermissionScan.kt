/*
 * Runs the scan routine passed in by the caller. It forwards the view model, the context, the
 * three provider states and the coroutine scope in the order the routine's function type declares.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState

import kotlinx.coroutines.CoroutineScope

// onClickScanCode is the scan routine local to DiagnoseDeviceUi.Compose, handed in by the caller
internal suspend fun runPermissionScan(
    model: DiagnoseDeviceUiViewModel,
    context: Context,
    scanCodeProviderState: State<UbiScanCodeProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
    photoPickerState: State<UbiPhotoPickerState>,
    scope: CoroutineScope,
    onClickScanCode: suspend (
        DiagnoseDeviceUiViewModel,
        Context,
        State<UbiScanCodeProviderState>,
        State<UbiPromptProviderState>,
        State<UbiPhotoPickerState>,
        CoroutineScope
    ) -> Unit
) {
    // Suspends until onClickScanCode returns; permissionsResultHandler calls this from a coroutine
    // launched in the same scope that arrives here as the last argument.
    onClickScanCode(
        model,
        context,
        scanCodeProviderState,
        promptProviderState,
        photoPickerState,
        scope
    )
}
