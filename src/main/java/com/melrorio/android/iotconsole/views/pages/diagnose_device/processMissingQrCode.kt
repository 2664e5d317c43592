/*
 * Passes a fixed message, instead of a scanned value, to the view model's processScanInput.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context

internal suspend fun processMissingQrCode(
    model: DiagnoseDeviceUiViewModel,
    context: Context
) {
    model.processScanInput(
        context,
        "No QRCode recognized."
    )
}
