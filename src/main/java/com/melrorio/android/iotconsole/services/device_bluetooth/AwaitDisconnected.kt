/*
 * Spins on the shared peripheralConnectState until it is Disconnected, throwing
 * BluetoothConnectFailed once the absolute millisecond deadline timeoutTime has passed.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import com.melrorio.android.iotconsole.services.device_bluetooth.PeripheralConnectState.Disconnected
import com.melrorio.android.iotconsole.services.error.UbiError

private suspend fun awaitDisconnected(timeoutTime: Long) {
    while (true) {
        if (UbiDeviceBluetoothService.peripheralConnectState.value is Disconnected) {
            break
        }
        if (System.currentTimeMillis() < timeoutTime) continue
        throw UbiError.BluetoothConnectFailed("Disconnect Timeout")
    }
}
