package com.melrorio.android.iotconsole.components.ubi_photo_picker

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.melrorio.android.iotconsole.services.error.UbiError

/**
 * Opens the system image picker once shown. A picked image is submitted, leaving the picker
 * without one cancels, and a device with no picker reports MediaAndFilesNotAvailable.
 */
@Composable
fun UbiPhotoPickerPanel(
    onCancel: () -> Unit,
    onSubmit: (Uri) -> Unit,
    onError: (UbiError) -> Unit
) {
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onSubmit(uri) else onCancel()
    }

    LaunchedEffect(Unit) {
        try {
            pickImageLauncher.launch("image/*")
        } catch (e: ActivityNotFoundException) {
            onError(UbiError.MediaAndFilesNotAvailable)
        }
    }
}
