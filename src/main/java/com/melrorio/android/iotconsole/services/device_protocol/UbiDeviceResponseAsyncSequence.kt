/*
 * Process-wide broadcast of device responses: addResponse emits into one shared flow that replays
 * the latest response to each new collector.
 */
package com.melrorio.android.iotconsole.services.device_protocol

import kotlinx.coroutines.flow.MutableSharedFlow

class UbiDeviceResponseAsyncSequence {
  companion object {
    private val _sharedFlow = MutableSharedFlow<UbiDeviceResponse>(replay = 1)
    val sharedFlow get() = _sharedFlow

    suspend fun addResponse(response: UbiDeviceResponse) {
      _sharedFlow.emit(response)
    }
  }
}
