package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothGattCharacteristic

import kotlinx.coroutines.delay

@Suppress("BlockingMethodInNonBlockingContext")
private suspend fun UbiDeviceBluetoothService.notifyCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
    // The value is read before the delay, so it holds what the characteristic contained when the
    // notification arrived.
    val value = characteristic.value?.copyOf()
    // Wait a second before forwarding the value
    delay(1000)
    val peripheralDataBlock = PeripheralDataBlock(
            null,
            characteristic,
            value,
            null
    )
    peripheralValueUpdate.send(peripheralDataBlock)
}
