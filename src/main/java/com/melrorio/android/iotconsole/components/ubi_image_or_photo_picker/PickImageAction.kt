/*
 * Opens the system gallery picker for images, or only asks for the read permission when it is
 * missing. The permission depends on the API level: Android 13 (TIRAMISU) and later use
 * READ_MEDIA_IMAGES, and older versions use READ_EXTERNAL_STORAGE. The chosen image and the
 * permission answer both come back through the two launchers the caller supplies, so any follow-up
 * happens there, not here.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat

internal class PickImageAction constructor(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {

    /**
     * Silences the lint warning for READ_MEDIA_IMAGES, which is only referenced behind an SDK_INT
     * check for API 33 and up.
     */
    @SuppressLint("InlinedApi")
    suspend operator fun invoke() {
        // The picker opens only when the image read permission for this API level is already granted; otherwise only a
        // permission request is launched and nothing is picked in this call.
        val readPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(context, readPermission) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Asks for read access to the returned content URI to be granted along with the
            // result.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            launcher.launch(intent)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }
}
