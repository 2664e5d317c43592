/*
 * Suspends until the write-value flow delivers an error-free block; blocks carrying an error keep
 * takeWhile running and are discarded.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import kotlinx.coroutines.flow.takeWhile

class WriteRequestWaiter(
    private val service: UbiDeviceBluetoothService
) {
    suspend operator fun invoke() {
        val filter = WriteResponseFilter()
        service.peripheralWriteValue.values
            .takeWhile { filter(it) }
            .collect(WriteDiscardingCollector)
    }
}
