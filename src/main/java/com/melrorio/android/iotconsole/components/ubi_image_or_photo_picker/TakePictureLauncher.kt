package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TakePictureLauncher constructor(
    private val scope: CoroutineScope,
    private val context: Context,
    private val takePictureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val requestPermissionTakePictureLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {

    /**
     * Each call starts a new coroutine on the main thread and returns immediately; the camera
     * permission check and launch happen inside it (launchers are launched on the main thread).
     */
    override fun invoke() {
        scope.launch(Dispatchers.Main) {
            TakePictureAction(context, takePictureLauncher, requestPermissionTakePictureLauncher)()
        }
    }
}
