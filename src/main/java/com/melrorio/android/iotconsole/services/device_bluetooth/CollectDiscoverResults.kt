/*
 * Suspends on peripheralDiscoverServices, consuming every result up to and including the first
 * successful one.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import kotlinx.coroutines.flow.takeWhile

private suspend fun UbiDeviceBluetoothService.collectDiscoverResults() {
    peripheralDiscoverServices.values.takeWhile { !it.success }.collect { }
}
