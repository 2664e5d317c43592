/*
 * Converts a camera activity result into one picker result, emitted on the state's shared flow,
 * which a suspended open() call receives.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.app.Activity
import android.graphics.Bitmap

import androidx.activity.result.ActivityResult

internal suspend fun handleTakePictureResult(result: ActivityResult, providerState: UbiImageOrPhotoPickerState) {
    when (result.resultCode) {
        Activity.RESULT_OK -> {
            // A missing intent, missing extras or "data" entry, or a non-Bitmap value gives null,
            // which leads to Cancel.
            val bitmap = result.data?.extras?.get("data") as? Bitmap
            if (bitmap != null) {
                providerState.result.emit(UbiImageOrPhotoPickerState.Result.Submit(bitmap))
            } else {
                providerState.result.emit(UbiImageOrPhotoPickerState.Result.Cancel)
            }
        }
        else -> {
            providerState.result.emit(UbiImageOrPhotoPickerState.Result.Cancel)
        }
    }
}
