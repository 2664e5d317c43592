/*
 * Shows an error dialog for each denied permission group: one for the camera, and one for reading
 * media or files.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.Manifest
import android.content.Context

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.error.UbiError

internal suspend fun showPermissionErrors(
    permissionsResult: Map<String, Boolean>,
    context: Context
) {
    // Comparing with false means a permission absent from the map gives null and shows no dialog.
    if (permissionsResult[Manifest.permission.CAMERA] == false) {
        UbiApp.singleton.dialogEventDispatcher.showError(
            context,
            UbiError.CameraNotAvailable
        )
    }

    // Denying either read permission triggers the one media dialog. It is checked independently of
    // the camera, so both dialogs can appear.
    val isMediaDownPermissionDenied =
        (permissionsResult[Manifest.permission.READ_MEDIA_IMAGES] == false) ||
                (permissionsResult[Manifest.permission.READ_EXTERNAL_STORAGE] == false)

    if (isMediaDownPermissionDenied) {
        UbiApp.singleton.dialogEventDispatcher.showError(
            context,
            UbiError.MediaAndFilesNotAvailable
        )
    }
}
