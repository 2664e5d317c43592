/*
 * Wraps an optional Bluetooth device, displayed by its name.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import android.bluetooth.BluetoothDevice

data class PeripheralInfo(val bluetoothDevice: BluetoothDevice?)
{
    override fun toString(): String {
        var name: String = "N/A"

        try
        {
            // A null device, a null name or a SecurityException all leave "N/A".
            name = bluetoothDevice?.name ?: name
        }
        catch (mSe: SecurityException) {}


        return name
    }
}
