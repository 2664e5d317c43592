package com.melrorio.android.iotconsole.components.ubi_web_view

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.error.UbiError

// show an error dialog when no qr code was recognized
internal suspend fun UbiWebMessageListenerV3.showInvalidQrCodeError() {
    // Same error type and message as the scanner's branch for a missing value.
    UbiApp.singleton.dialogEventDispatcher.showError(
        context = context,
        error = UbiError.InvalidQRCode("No QRCode recognized.")
    )
}
