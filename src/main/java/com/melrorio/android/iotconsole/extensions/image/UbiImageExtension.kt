/*
 * Saves the receiver bitmap to the photo album through ImageSaver, waits inside the project's
 * withTimeout (6000 ms) for the first value on its result flow, and throws if that value is
 * Failed.
 */
package com.melrorio.android.iotconsole.extensions.image

import android.graphics.Bitmap
import com.melrorio.android.iotconsole.extensions.withTimeout
import kotlinx.coroutines.flow.takeWhile

suspend fun Bitmap.writeToPhotoAlbum() {
    withTimeout(6000L) {
        val imageSaver = ImageSaver()
        imageSaver.writeToPhotoAlbum(this@writeToPhotoAlbum)
        // Stays Success if the flow completes without emitting anything.
        var finalResult: ImageSaver.Result = ImageSaver.Result.Success
        // Record the first emitted result, then stop collecting
        imageSaver.result.takeWhile {
            finalResult = it
            // Returning false ends takeWhile right after the first value is stored, so collect
            // returns without waiting for later results.
            false
        }.collect {}
        if (finalResult is ImageSaver.Result.Failed) throw Exception((finalResult as ImageSaver.Result.Failed).error)
    }
}
