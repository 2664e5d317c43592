package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PickImageLauncher constructor(
    private val scope: CoroutineScope,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {

    /**
     * Each call starts a new coroutine on the main thread and returns at once; an activity-result
     * launcher is launched on the main thread, where Compose registers and re-registers it.
     */
    override fun invoke() {
        scope.launch(Dispatchers.Main) {
            PickImageAction(context, launcher, requestPermissionLauncher)()
        }
    }
}
