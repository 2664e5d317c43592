/*
 * Scans camera frames for QR and Code 128 barcodes with ML Kit, one frame at a time. An atomic
 * busy flag lets only one frame be processed, and frames that arrive while it is set are closed
 * unscanned. When a scan finishes, the frame is closed and the flag is cleared. On success, the
 * first barcode goes to the overlay and the listener.
 */
package com.melrorio.android.iotconsole.components.ubi_scan.impl

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

class BarcodeAnalyser(val overlay: BarcodeOverlay, val listener: (Barcode) -> Unit) : ImageAnalysis.Analyzer {

    private var isBusy = AtomicBoolean(false)
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_QR_CODE,
            Barcode.FORMAT_CODE_128
        )
        .build()
    private val scanner = BarcodeScanning.getClient(options)

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // compareAndSet checks and claims the flag in one atomic step, so frames arriving on
        // different threads cannot both start a scan.
        if (isBusy.compareAndSet(false, true)) {
            imageProxy.image?.let { image ->
                scanner.process(InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees))
                    .addOnSuccessListener {
                        // Only the first result is used; if two codes are in view, the others are
                        // dropped.
                        val item = it.firstOrNull()
                        if (item != null) {
                            overlay.update(image, listOf(item))
                            listener(item)
                        } else {
                            overlay.update(image, listOf())
                        }
                    }
                    .addOnFailureListener {
                        // Scan failures are ignored; the frame is released on completion
                    }
                    .addOnCompleteListener{
                        // This runs after success or failure alike, so the frame is always closed
                        // before the flag lets the next frame through.
                        imageProxy.close()
                        isBusy.set(false)
                    }
            } ?: run {
                // A frame without an image is released at once, so the next frame is accepted.
                imageProxy.close()
                isBusy.set(false)
            }
        } else {
            imageProxy.close()
        }
    }

}
