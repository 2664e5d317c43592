/*
 * Starts an image pick from external MediaStore images; the outcome comes back through the given
 * launcher's callback.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.content.Intent
import android.provider.MediaStore

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

fun launchPickImage(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val intent =
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            // Grants read access on the intent's URI to the activity that handles it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    launcher.launch(intent)
}
