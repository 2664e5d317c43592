package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothGattCharacteristic

import kotlinx.coroutines.delay

@Suppress("BlockingMethodInNonBlockingContext")
private suspend fun UbiDeviceBluetoothService.notifyCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
    // Wait a second before forwarding the value
    delay(1000)
    // The value is read after the delay, so it holds whatever the characteristic contains once the
    // wait ends.
    val peripheralDataBlock = PeripheralDataBlock(
            null,
            characteristic,
            characteristic.value,
            null
    )
    peripheralValueUpdate.send(peripheralDataBlock)
}
