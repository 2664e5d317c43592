/*
 * Forwards each BLE scan result whose device has a non-blank address and name to the UI's
 * peripheralFound channel, and drops the rest.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class PeripheralScanCallback(
    private val ui: DiagnoseDeviceStepUi,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        super.onScanResult(callbackType, result)
        // Exceptions from reading the device or sending are swallowed, so one failing result does
        // not stop later callbacks.
        try {
            val address = result.device?.address
            val name = result.device?.name ?: return
            if (address.isNullOrBlank()) return
            if (name.isBlank()) return

            ui.peripheralFound.send(result.device!!)
        } catch (_: Exception) {
        }
    }
}
