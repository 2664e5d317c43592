/*
 * Forwards each device response to the supplied suspending callback, then returns false every time
 * regardless of the response.
 */
package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse

private class ScsdResponseHandler(private val onResponse: suspend (UbiDeviceResponse) -> Unit) {
    suspend operator fun invoke(response: UbiDeviceResponse): Boolean {
        onResponse(response); return false
    }
}
