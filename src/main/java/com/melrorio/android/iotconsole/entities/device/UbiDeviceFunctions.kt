/*
 * Sends a device request over the access-point path or over Bluetooth. The response callback and
 * both state callbacks are forwarded to the matching service's SCSD. The AP path needs no context,
 * while the BLE path first derives the Bluetooth name from the QR code using a context. Both
 * functions suspend until the service call returns.
 */
package com.melrorio.android.iotconsole.entities.device

import android.content.Context

import com.melrorio.android.iotconsole.services.device_ap.UbiDeviceAPService
import com.melrorio.android.iotconsole.services.device_bluetooth.SCSD
import com.melrorio.android.iotconsole.services.device_bluetooth.SCSD_State
import com.melrorio.android.iotconsole.services.device_bluetooth.UbiDeviceBluetoothService
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.error.UbiError

/**
 * Declared to throw the AP connect and send-command errors. The receiver's QR code is not passed
 * on to the AP service.
 */
@Throws(UbiError.ApDeviceConnectFailed::class, UbiError.ApDeviceSendCommandFailed::class)
suspend fun UbiDevice.sendCommandByAP(
    request: UbiDeviceRequest,
    onResponse: (suspend ((UbiDeviceResponse) -> Unit)),
    onStateChange: (suspend ((UbiDeviceAPService.SCSD_State) -> Unit)),
    onStateChangeWithString: (suspend ((String) -> Unit))
) {
    UbiDeviceAPService.SCSD(request, onResponse, onStateChange, onStateChangeWithString)
}

suspend fun UbiDevice.sendCommandByBLE(
    context: Context,
    request: UbiDeviceRequest,
    onResponse: (suspend ((UbiDeviceResponse) -> Unit)),
    onStateChange: (suspend ((SCSD_State) -> Unit)),
    onStateChangeWithString: (suspend ((String) -> Unit))
) {
    // The Bluetooth name from this device's QR code is the only device detail handed to the
    // Bluetooth service.
    val bleDeviceName = this.qrcode.bleName(context)
    UbiDeviceBluetoothService.SCSD(
        bleDeviceName,
        request,
        onResponse,
        onStateChange,
        onStateChangeWithString
    )
}
