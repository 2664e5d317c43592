package com.melrorio.android.iotconsole.components.ubi_scan.impl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.Image
import android.view.View
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.common.Barcode
import com.melrorio.android.iotconsole.R

/**
 * Draws a frame around each barcode of the latest analysed camera image, over the preview.
 */
class BarcodeOverlay(context: Context) : View(context) {

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = ContextCompat.getColor(context, R.color.melroRioGreenColor)
    }
    private var boxes: List<Rect> = emptyList()
    private var imageWidth = 0
    private var imageHeight = 0

    /**
     * Keeps the barcodes' boxes, in image coordinates, and redraws; callable from any thread.
     */
    fun update(image: Image, barcodes: List<Barcode>) {
        boxes = barcodes.mapNotNull { it.boundingBox }
        imageWidth = image.width
        imageHeight = image.height
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (imageWidth == 0 || imageHeight == 0 || width == 0 || height == 0) return
        // The boxes are in the upright image, which is turned a quarter when the camera frame and
        // the view differ in orientation.
        val turned = (imageWidth > imageHeight) != (width > height)
        val uprightWidth = if (turned) imageHeight else imageWidth
        val uprightHeight = if (turned) imageWidth else imageHeight
        // The preview fills the view and is centred (PreviewView.ScaleType.FILL_CENTER).
        val scale = maxOf(width.toFloat() / uprightWidth, height.toFloat() / uprightHeight)
        val dx = (width - uprightWidth * scale) / 2
        val dy = (height - uprightHeight * scale) / 2
        boxes.forEach {
            canvas.drawRect(
                it.left * scale + dx,
                it.top * scale + dy,
                it.right * scale + dx,
                it.bottom * scale + dy,
                paint
            )
        }
    }
}
