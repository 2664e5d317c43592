/*
 * Writes a bitmap as a full-quality JPEG into the public Pictures directory, asks the media
 * scanner to index it, and reports the outcome on a shared flow. Because the flow replays one
 * value, a collector that subscribes after a save still gets the latest outcome.
 */
package com.melrorio.android.iotconsole.extensions.image

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import com.melrorio.android.iotconsole.services.UbiInjectService
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableSharedFlow

class ImageSaver {

    sealed class Result {
        data object Success : Result()
        data class Failed(val error: Exception) : Result()
    }

    val result = MutableSharedFlow<Result>(replay = 1)

     suspend fun writeToPhotoAlbum(bitmap: Bitmap) {
        // The millisecond timestamp gives each save its own name unless two saves fall in the same
        // millisecond.
        val fileName = "UbiImage_${System.currentTimeMillis()}.jpg"
        val imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/$fileName"

        try {
            FileOutputStream(imagePath).use { fileOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
            }

            val context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context

            // Let the system know about the new image
            MediaScannerConnection.scanFile(context, arrayOf(imagePath), null, null)

            result.emit(Result.Success)
        } catch (e: Exception) {
            // Any failure, whether writing or scanning, is emitted rather than thrown.
            result.emit(Result.Failed(e))
        }
    }
}
