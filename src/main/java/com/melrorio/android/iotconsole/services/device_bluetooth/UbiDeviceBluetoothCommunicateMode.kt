/*
 * Names two communication modes, write then notify or write then read, with readable labels.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

enum class UbiDeviceBluetoothCommunicateMode
{
    WriteNotify, WriteRead;

    override fun toString(): String
    {
        return when(this)
        {
            WriteNotify -> "Write & Notify"
            WriteRead -> "Write & Read"
        }
    }
}
