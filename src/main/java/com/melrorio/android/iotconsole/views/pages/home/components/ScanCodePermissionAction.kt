/*
 * Handles the scan-code menu item. It hides the menu, then checks every requested runtime
 * permission inside a coroutine. If all are granted it starts the scan flow; otherwise it asks for
 * the permissions. What happens after the user answers that request is decided by the result
 * callback registered with the launcher that is passed in.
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

/**
 * 扫码：关闭菜单后，权限全部已授予则打开扫码，否则请求权限
 */
class ScanCodePermissionAction(
    private val scope: CoroutineScope,
    private val menuExpanded: MutableState<Boolean>,
    private val permissions: Array<String>,
    private val context: Context,
    private val launcher:  ManagedActivityResultLauncher<Array<String>,Map<@JvmSuppressWildcards String, @JvmSuppressWildcards Boolean>>,
    private val onNavigate: (String) -> Unit,
    private val scanCodeProviderState: State<UbiScanCodeProviderState>,
    private val promptProviderState: State<UbiPromptProviderState>,
    private val photoPickerState:State<UbiPhotoPickerState>,
) :
    () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        scope.launch {
            // The all call stops at the first permission not granted. An empty array counts as all
            // granted, so the scan opens straight away.
            val isAllGranted = permissions.all { p ->
                ContextCompat.checkSelfPermission(
                    context,
                    p
                ) == PackageManager.PERMISSION_GRANTED
            }
            if (isAllGranted) {
                // The navigation callback and the three provider states are handed to the top
                // bar's shared scan handler, together with this same scope and context.
                UbiHomeViewTopBar.onClickScanCode(
                    onNavigate,
                    scanCodeProviderState,
                    promptProviderState,
                    photoPickerState,
                    scope,
                    context
                )
            } else {
                // The whole permission array is requested again, including any that are already
                // granted, not only the missing ones.
                launcher.launch(permissions)
            }
        }
    }
}
