/*
 * Copies the read characteristic's bytes, waits a second, then sends them with the characteristic
 * on peripheralValueUpdate.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothGattCharacteristic

import kotlinx.coroutines.delay

private suspend fun UbiDeviceBluetoothService.notifyCharacteristicRead(characteristic: BluetoothGattCharacteristic?) {
    // A null characteristic or value gives a null value in the block.
    val value = characteristic?.value?.copyOf()
    // Wait a second before forwarding the value
    delay(1000L)
    val peripheralDataBlock = PeripheralDataBlock(
            null,
            characteristic,
            value,
            null
    )
    peripheralValueUpdate.send(peripheralDataBlock)
}
