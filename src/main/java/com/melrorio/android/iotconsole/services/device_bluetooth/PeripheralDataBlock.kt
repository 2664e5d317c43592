/*
 * Carries a device, characteristic, their bytes and an optional error; only data is reassignable.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

data class PeripheralDataBlock(
    val peripheral: BluetoothDevice?,
    val characteristic: BluetoothGattCharacteristic?,
    var data: ByteArray?,
    val error: Error?
)
