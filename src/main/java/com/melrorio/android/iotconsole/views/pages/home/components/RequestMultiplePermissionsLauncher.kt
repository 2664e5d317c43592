package com.melrorio.android.iotconsole.views.pages.home.components

import android.Manifest
import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Request multiple permissions launcher
 *
 * @param scope (scope) the CoroutineScope instance
 * @param context (context) the Context instance
 * @param onNavigate the function to navigate to the destination route
 * @param scanCodeProviderState the scan code provider state
 * @param promptProviderState the prompt provider state
 * @param photoPickerState the photo picker state
 * @return the callback handling the permissions result
 */
fun requestMultiplePermissionsLauncher(
    scope: CoroutineScope,
    context: Context,
    onNavigate: (String) -> Unit,
    scanCodeProviderState: State<UbiScanCodeProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
    photoPickerState: State<UbiPhotoPickerState>
): (Map<String, Boolean>) -> Unit = { permissionsResult ->
    if (permissionsResult.values.all { it }) {
        // Every granted permission, or an empty result map (all is true for no entries), starts
        // the scan flow; the same scope is passed on for further work.
        scope.launch {
            UbiHomeViewTopBar.onClickScanCode(
                onNavigate = onNavigate,
                scanCodeProviderState = scanCodeProviderState,
                promptProviderState = promptProviderState,
                photoPickerState = photoPickerState,
                scope = scope,
                context = context
            )
        }
    } else {
        // The checks are independent, so both dialogs can show. A permission absent from the map
        // reads as null, not false, and counts as no denial. A denial of any other permission
        // shows no dialog.
        scope.launch {
            // check camera permission
            if (permissionsResult[Manifest.permission.CAMERA] == false) {
                // show camera not available dialog error
                UbiApp.singleton.dialogEventDispatcher.showError(
                    context = context,
                    error = UbiError.CameraNotAvailable
                )
            }

            // check media and files permissions
            if (permissionsResult[Manifest.permission.READ_MEDIA_IMAGES] == false || permissionsResult[Manifest.permission.READ_EXTERNAL_STORAGE] == false) {
                // show media and files not available dialog error
                UbiApp.singleton.dialogEventDispatcher.showError(
                    context = context,
                    error = UbiError.MediaAndFilesNotAvailable
                )
            }
        }
    }
}
