/*
 * Starts the camera capture intent when the CAMERA permission is already granted, and otherwise
 * only requests that permission, so a call made without the permission opens no camera. The
 * captured result and the permission answer both arrive in the launchers passed in by the caller.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat

internal class TakePictureAction constructor(
    private val context: Context,
    private val takePictureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val requestPermissionTakePictureLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {

    suspend operator fun invoke() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureLauncher.launch(intent)
        } else {
            requestPermissionTakePictureLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
