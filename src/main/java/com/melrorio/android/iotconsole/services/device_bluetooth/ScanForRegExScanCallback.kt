/*
 * Scan callback that passes each result whose device has a non-blank address and name to the
 * service's peripheralFound, dropping the others.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class ScanForRegExScanCallback(
    private val service: UbiDeviceBluetoothService
) : ScanCallback() {
    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        // Any exception from reading the device or sending is swallowed, so it never leaves the
        // callback.
        try {
            with (result) {
                val address = device.address
                val name = device.name
                if (address.isNullOrBlank()) return
                // Nameless devices are skipped because scanForRegExBody matches on the name.
                if (name.isNullOrBlank()) return
                service.peripheralFound.send(PeripheralInfo(device))
            }
        } catch (_: Exception) { /* ignore */ }
    }
}
