/*
 * Sends the same fixed message as processMissingQrCode through the view model's processScanInput.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context

internal suspend fun processUnrecognizedScan(
    model: DiagnoseDeviceUiViewModel,
    context: Context
) {
    model.processScanInput(
        context,
        "No QRCode recognized."
    )
}
