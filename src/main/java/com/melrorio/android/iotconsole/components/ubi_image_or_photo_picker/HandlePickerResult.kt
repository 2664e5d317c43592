/*
 * Turns the picker's activity result into one picker-state result: Submit with the decoded bitmap
 * when the result is OK, or Cancel when it isn't OK, has no URI, or can't be decoded.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory

import androidx.activity.result.ActivityResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handlePickerResult(
    result: ActivityResult,
    providerState: UbiImageOrPhotoPickerState,
    context: Context
) {
    if (result.resultCode != Activity.RESULT_OK) {
        providerState.result.emit(UbiImageOrPhotoPickerState.Result.Cancel)
        return
    }

    val uri = result.data?.data
    if (uri == null) {
        providerState.result.emit(UbiImageOrPhotoPickerState.Result.Cancel)
        return
    }

    // Opening and decoding run on the IO dispatcher, and use closes the stream after decoding. A
    // null stream gives a null bitmap, which the check below emits as Cancel.
    val inputStream = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)
    }

    val bitmap = withContext(Dispatchers.IO) {
        inputStream?.use { BitmapFactory.decodeStream(it) }
    }

    if (bitmap == null) {
        providerState.result.emit(UbiImageOrPhotoPickerState.Result.Cancel)
        return
    }

    providerState.result.emit(UbiImageOrPhotoPickerState.Result.Submit(bitmap))
}
