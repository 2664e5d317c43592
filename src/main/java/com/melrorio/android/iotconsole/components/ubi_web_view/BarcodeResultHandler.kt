/*
 * Answers a web message with the first scanned barcode, launching the reply on the view-model
 * scope since invoke cannot suspend.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import androidx.webkit.WebMessageCompat
import com.google.mlkit.vision.barcode.common.Barcode
import kotlinx.coroutines.launch

internal class BarcodeResultHandler(
    private val listener: UbiWebMessageListenerV3,
    private val message: WebMessageCompat
) : (List<Barcode>) -> Unit {
    override fun invoke(barcodes: List<Barcode>) {
        // An empty list or a null raw value sends postNullResponse instead.
        val barcode = barcodes.firstOrNull()
        val raw = barcode?.rawValue
        if (raw != null) {
            listener.viewModel.scope.launch { postQrCodeResponse(raw, message) }
        } else {
            listener.viewModel.scope.launch { postNullResponse(message) }
        }
    }
}
