/*
 * Appends each notified block, decoded as UTF-8, to ret and logs it, until ret parses as a valid
 * result response, which is then copied to retResult. A valid response that is not a result clears
 * ret, so accumulation restarts from the next block.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.takeWhile

internal suspend fun UbiDeviceBluetoothService.waitResponseByNotifyBody(
    ret: Ref.ObjectRef<String>,
    onStateChange: suspend (String) -> Unit,
    retResult: Ref.ObjectRef<String>,
) {
    // Accumulate notified data until it forms a valid result response
    peripheralValueUpdate.values
        .takeWhile { block ->
            val string = block.data?.let { String(it, Charsets.UTF_8) }
            // Blocks without data are ignored and the wait goes on.
            if (string == null) {
                true
            } else {
                ret.element += string
                onStateChange("Rx: $string")
                if (UbiDeviceResponse.testResponseStringIsValid(ret.element)) {
                    val response = UbiDeviceResponse(ret.element)
                    val isResult = response.isResult
                    if (isResult) {
                        retResult.element = ret.element
                    } else {
                        ret.element = ""
                    }
                    // False ends takeWhile, so collection completes once a result arrives.
                    !isResult
                } else {
                    true
                }
            }
        }
        .collect { /* no-op */ }
}
