/*
 * Sends one request to the device over an open socket on the IO dispatcher, then records the
 * outcome in writeState as Terminated, with or without an error. Any exception is first stored
 * there as UbiError.ApDeviceSendCommandFailed and then thrown to the caller.
 */
package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.services.device_ap.UbiDeviceAPService.WriteState
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.Socket

internal suspend fun UbiDeviceAPService.writeRequest(
    onStateChangeWithString: suspend (String) -> Unit,
    request: UbiDeviceRequest,
    connection: Socket
) {
    try {
        onStateChangeWithString("Tx: $request")

        val data = request.asStringWithEndMark()

        withContext(Dispatchers.IO) {
            val writer = BufferedWriter(
                OutputStreamWriter(
                    connection.getOutputStream()
                )
            )
            writer.write(data)
            // Without the flush the text could stay in the writer's buffer and never reach the
            // device.
            writer.flush()
        }

        writeState.value = WriteState.Terminated(null)
    } catch (ex: Exception) {
        val err = UbiError.ApDeviceSendCommandFailed(ex.toString())
        // The error is not thrown here; the check after the try reads it back from writeState and
        // throws it.
        writeState.value = WriteState.Terminated(err)
    }

    // Will throw exception in here.
    (writeState.value as? WriteState.Terminated)?.err?.let { throw it }
}
