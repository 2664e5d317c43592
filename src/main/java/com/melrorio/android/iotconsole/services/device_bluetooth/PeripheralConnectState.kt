/*
 * Represents a peripheral connection as pending, disconnected with optional error text, or
 * connected.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

sealed class PeripheralConnectState
{
    data object Pending : PeripheralConnectState()
    data class Disconnected(val error: String?) : PeripheralConnectState()
    data class Connected(val peripheral: PeripheralInfo) : PeripheralConnectState()
}
