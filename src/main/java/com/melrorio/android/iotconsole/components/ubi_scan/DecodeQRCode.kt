package com.melrorio.android.iotconsole.components.ubi_scan

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads the QR code in a picked image with zxing. Returns null when the image holds no QR code; a
 * code that is found but can't be read throws.
 */
fun Bitmap.decodeQRCode(): String? {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))).text
    } catch (e: NotFoundException) {
        null
    }
}
