/*
 * Collector that ignores every block, so collection runs only for upstream side effects.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import kotlinx.coroutines.flow.FlowCollector

/*
* Implement the discarding behaviour.
* */
object ReadDiscardingCollector : FlowCollector<PeripheralDataBlock> {
    override suspend fun emit(value: PeripheralDataBlock) {}
}
