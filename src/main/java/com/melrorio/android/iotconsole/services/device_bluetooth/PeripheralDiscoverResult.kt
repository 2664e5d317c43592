/*
 * Reports discovery success with the found service and characteristic or an error, each nullable.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

data class PeripheralDiscoverResult(
    val success: Boolean,
    val service: BluetoothGattService?,
    val characteristic: BluetoothGattCharacteristic?,
    val error: Error?
)
