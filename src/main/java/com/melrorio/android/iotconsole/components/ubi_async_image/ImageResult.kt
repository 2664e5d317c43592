/*
 * Models each state of an image load: Pending, a Bitmap for raster or vector output, a File for
 * animated output, or an error message.
 */
package com.melrorio.android.iotconsole.components.ubi_async_image

import android.graphics.Bitmap
import java.io.File

sealed class ImageResult {

    data object Pending : ImageResult()

    data class RasterImage(val bitmap: Bitmap) : ImageResult()

    data class VectorImage(val bitmap: Bitmap) : ImageResult()

    data class AnimatedImage(val file: File) : ImageResult()

    data class Error(val message: String) : ImageResult()
}
