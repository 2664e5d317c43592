/*
 * Forwards a scanned QR code value unchanged, with the context, to the view model's
 * processScanInput.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context

internal suspend fun processScannedQrCode(
    model: DiagnoseDeviceUiViewModel,
    context: Context,
    qrCodeValue: String
) {
    model.processScanInput(context, qrCodeValue)
}
