/*
 * Decides whether the diagnose screen's scan-code action can start now or must first ask for
 * permissions. The class only bundles what the handler needs, and its suspend invoke operator
 * picks a camera-plus-image-read permission pair by API level. It calls composeOnClickScanCode
 * when both are held and launches the multi-permission request otherwise.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState

import kotlinx.coroutines.CoroutineScope

// Values captured by the scan-code click handler.
internal class DiagnoseDeviceScanCodeClick(
    val requestMultiplePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val context: Context,
    val diagnoseDeviceUiViewModel: DiagnoseDeviceUiViewModel,
    val scanCodeProviderState: State<UbiScanCodeProviderState>,
    val promptProviderState: State<UbiPromptProviderState>,
    val photoPickerState: State<UbiPhotoPickerState>,
    val scope: CoroutineScope
)

/**
 * Both branches end here: after a request, this call does not start the scan; the launcher's
 * result, a map from permission to granted flag, goes to its own callback.
 */
internal suspend operator fun DiagnoseDeviceScanCodeClick.invoke() {

    // 通過 API 等級判斷需要請求的權限
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33 (TIRAMISU) and later, image access is checked as READ_MEDIA_IMAGES; older
        // levels use READ_EXTERNAL_STORAGE below.
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    // 檢查並請求權限
    if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        // Reached only when every entry is granted; a single denied permission, such as storage
        // with camera allowed, sends control to the request branch.
        composeOnClickScanCode(
            diagnoseDeviceUiViewModel,
            context,
            scanCodeProviderState, promptProviderState, photoPickerState,
            scope
        )
    } else {
        requestMultiplePermissionsLauncher.launch(permissions)
    }

}
