/*
 * Flow collector that discards every emitted device response, for collecting a flow only for its
 * side effects.
 */
package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse

import kotlinx.coroutines.flow.FlowCollector

private object ScsdNoOpCollector : FlowCollector<UbiDeviceResponse> {
    override suspend fun emit(value: UbiDeviceResponse) {}
}
