/*
 * Drops each block, so collecting only drives the upstream takeWhile filter.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import kotlinx.coroutines.flow.FlowCollector

object WriteDiscardingCollector : FlowCollector<PeripheralDataBlock> {
    override suspend fun emit(value: PeripheralDataBlock) {}
}
