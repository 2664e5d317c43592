/*
 * Handles the scan-code menu item by hiding the extra context action menu, then checking the
 * required permissions inside a coroutine. If all are granted, it starts the top bar's scan-code
 * flow with the navigation callback, the scan, prompt and photo-picker states, the scope and the
 * context. Otherwise it asks the user for the permissions. The result of that request goes to the
 * callback the launcher was registered with, and this class does not act on it.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScanCodeClickAction(
    private val scope: CoroutineScope,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
    private val permissions: Array<String>,
    private val context: Context,
    private val requestMultiplePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val onNavigate: (String) -> Unit,
    private val scanCodeProviderState: State<UbiScanCodeProviderState>,
    private val promptProviderState: State<UbiPromptProviderState>,
    private val photoPickerState: State<UbiPhotoPickerState>,
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before the coroutine is launched, so it closes on the click itself
        // and does not wait for the launched work.
        additionalContextActionMenuExpanded.value = false
        scope.launch {
            // Scan only when every required permission is already granted, otherwise ask for them
            val permissionCheck = permissions.all {
                // If the permissions array is empty, all returns true, so the scan starts without
                // any request.
                ContextCompat.checkSelfPermission(
                    context, it
                ) == PackageManager.PERMISSION_GRANTED
            }
            if (permissionCheck) {
                UbiHomeViewTopBar.onClickScanCode(
                    onNavigate,
                    scanCodeProviderState,
                    promptProviderState,
                    photoPickerState,
                    scope,
                    context
                )
            } else {
                // The whole array is requested, including permissions already granted. One missing
                // permission is enough to reach this branch.
                requestMultiplePermissionsLauncher.launch(permissions)
            }
        }
    }
}
