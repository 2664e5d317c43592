/*
 * Discards every PeripheralDataBlock it receives, so a flow can be drained without using its
 * values.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import kotlinx.coroutines.flow.FlowCollector

internal object SendCommandCollector : FlowCollector<PeripheralDataBlock> {
    override suspend fun emit(value: PeripheralDataBlock) {
    }
}
