package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.services.device_ap.UbiDeviceAPService.ReadState
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.SocketException
import java.util.concurrent.CancellationException

/**
 * Extension for IoT device sends back a response to App
 */
internal suspend fun UbiDeviceAPService.waitResponse(
    onStateChangeWithString: suspend (String) -> Unit,
    buffer: ByteArray,
    timeoutTime: Long,
    inputStream: InputStream
): UbiDeviceResponse {
    // Start waiting the response now.
    val received = java.io.ByteArrayOutputStream()
    while (true) {
        try {
            val readBytesCount = withContext(Dispatchers.IO) {
                // Block waiting the respond string from device.
                inputStream.read(buffer)
            }
            onStateChangeWithString("Received data: $readBytesCount bytes")

            if (readBytesCount != -1) {
                // Was able to read some data, let me try to see.
                // Change the state of the Service.
                readState.value = ReadState.Ready
                // Only the first readBytesCount bytes are new. The buffer is reused, so anything
                // past them is left over from an earlier read.
                // The bytes are decoded as a whole, so a character split over two reads stays intact.
                received.write(buffer, 0, readBytesCount)
                bufferForRead.value = StringBuffer(String(received.toByteArray(), Charsets.UTF_8))

                // A response may arrive in several chunks, so keep appending until the accumulated
                // text forms a valid response.
                if (UbiDeviceResponse.testResponseStringIsValid(bufferForRead.value.toString())) {
                    val response = UbiDeviceResponse(bufferForRead.value.toString())
                    onStateChangeWithString("Rx: $response")

                    readState.value = ReadState.Terminated(null)
                    return response
                }
            } else {
                // Change the state of the Service.
                readState.value = ReadState.Ready
            }
        } catch (exception: SocketException) {
            ULog("Received data: SocketException $exception")
            val err = UbiError.ApDeviceSendCommandFailed(exception.toString())

            readState.value = ReadState.Terminated(err)
            throw err
        } catch (e: CancellationException) {
            // A cancelled wait (the user stopped the command) stays a cancellation, not a device error.
            throw e
        } catch (ex: Exception) {
            val err = UbiError.ApDeviceSendCommandFailed(ex.toString())

            readState.value = ReadState.Terminated(err)
            throw err
        }

        // timeoutTime is an absolute wall-clock time in milliseconds. It is checked only after a
        // read returns or fails, so a blocking read is not cut short here.
        if (System.currentTimeMillis() >= timeoutTime) {
            throw UbiError.AsyncTimeout
        }
    }
}
