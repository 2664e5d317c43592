/*
 * Tracks an MTU request as pending, failed with optional error, or succeeded.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

sealed class PeripheralSetMTUState
{
    data object Pending : PeripheralSetMTUState()
    data class Failure(val error: Error?) : PeripheralSetMTUState()
    data object Success : PeripheralSetMTUState()
}
