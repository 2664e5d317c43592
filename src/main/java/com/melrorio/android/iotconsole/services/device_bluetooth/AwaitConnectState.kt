/*
 * Polls the shared peripheralConnectState until it settles. Connected passes its peripheral out
 * through the ref. Disconnected closes and drops the GATT handle, then throws. Any other state
 * keeps the loop going until the deadline passes.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import com.melrorio.android.iotconsole.services.device_bluetooth.PeripheralConnectState.Connected
import com.melrorio.android.iotconsole.services.device_bluetooth.PeripheralConnectState.Disconnected
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlin.jvm.internal.Ref

private suspend fun UbiDeviceBluetoothService.awaitConnectState(
        updatedPeripheral: Ref.ObjectRef<PeripheralInfo?>,
        onStateChange: suspend (String) -> Unit,
        timeoutTime: Long
) {
    while (true) {
        when (UbiDeviceBluetoothService.peripheralConnectState.value) {
            is Connected -> {
                updatedPeripheral.element = (UbiDeviceBluetoothService.peripheralConnectState.value as? Connected)?.peripheral
                return
            }
            is Disconnected -> {
                // The !! throws if no GATT handle is held at this point.
                bluetoothGatt!!.close()
                bluetoothGatt = null
                onStateChange(
                        "Connect to specified peripheral-Disconnected:${(UbiDeviceBluetoothService.peripheralConnectState.value as? PeripheralConnectState.Disconnected)?.error ?: ""}"
                )
                throw UbiError.BluetoothConnectFailed("")
            }
            else -> {
                // timeoutTime is an absolute millisecond deadline: with 10000 added to the start
                // time, polling stops ten seconds later.
                if (System.currentTimeMillis() < timeoutTime) continue
                throw UbiError.BluetoothConnectFailed("ConnectGatt Timeout")
            }
        }
    }
}
