/*
 * After a successful discovery status, looks up the expected service, characteristic and
 * descriptor on the current GATT connection. A second later it sends a successful result on
 * peripheralDiscoverServices, which collectDiscoverResults waits for.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothGatt

import kotlinx.coroutines.delay

@Suppress("BlockingMethodInNonBlockingContext")
private suspend fun UbiDeviceBluetoothService.discoverServicesAfterDelay(status: Int) {
    // A failed status returns without sending anything, so a waiter on the channel keeps waiting.
    if (status != BluetoothGatt.GATT_SUCCESS) {
        return
    }
    try {
        // Each lookup turns its own exception into null, so one failing step makes the later
        // safe-call lookups null as well.
        val peripheralService = try {
            bluetoothGatt?.getService(UbiDeviceBluetoothService.UbiDeviceBluetoothUUID.Service)
        } catch (e: Exception) {
            null
        }
        val characteristic = try {
            peripheralService?.getCharacteristic(UbiDeviceBluetoothService.UbiDeviceBluetoothUUID.Characteristic)
        } catch (e: Exception) {
            null
        }
        val descriptor = try {
            characteristic?.getDescriptor(UbiDeviceBluetoothService.UbiDeviceBluetoothUUID.Descriptor)
        } catch (e: Exception) {
            null
        }
        // Wait a second before reporting the discovered service
        delay(1000L)
        if (peripheralService != null && characteristic != null && descriptor != null) {
            peripheralDiscoverServices.send(
                    PeripheralDiscoverResult(
                            success = true,
                            service = peripheralService,
                            characteristic = characteristic,
                            error = null
                    )
            )
        }
    } catch (e: SecurityException) {
        // Missing Bluetooth permission: nothing is reported
    }
}
