/*
 * Keeps one TCP connection to the given host and port and offers ways to write text to it and read
 * from it. Sending writes through a buffered writer and flushes. The main receive path collects
 * raw bytes, decodes all of them as UTF-8 after each read, and stops once UbiDeviceResponse
 * accepts the text. The other readers read one line, read all bytes, or read lines on a background
 * coroutine, all sharing the same socket.
 */
package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.error.UbiError
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.text.Charsets

class TcpClient(
    private val serverIp: String,
    private val serverPort: Int,
) {
    /**
     * The connection opens during construction, so creating a TcpClient blocks until the connect
     * finishes and throws if it fails.
     */
    private var socket: Socket = Socket(serverIp, serverPort)


    // send data
    fun sendData(data: String) {
        val output = BufferedWriter(OutputStreamWriter(socket?.getOutputStream()))
        output.write(data)
        // Flushing sends the buffered text right away instead of leaving it in the writer.
        output.flush()
    }

    // recv data until the accumulated text forms a valid device response
    fun receivingDataByInputStream() {
        val inputStream = socket.getInputStream()
        val buffer = ByteArray(1024)
        val received = ByteArrayOutputStream()
        var response = ""
        try {
            while (true) {
                val bytesRead = inputStream.read(buffer)
                // A result of -1 means the peer closed the stream before a valid response arrived.
                if (bytesRead == -1) {
                    throw UbiError.ApDeviceSendCommandFailed("bytesRead == -1")
                }

                // Only the bytesRead bytes just filled are kept, so leftovers from an earlier,
                // longer read are not appended.
                val data = buffer.copyOf(bytesRead)
                received.write(data)
                // Decoding the whole buffer each time keeps a UTF-8 character split across two
                // reads intact; reads of 1024 and then 200 bytes decode as one 1224-byte string.
                response = String(received.toByteArray(), Charsets.UTF_8)
                if (UbiDeviceResponse.testResponseStringIsValid(response)) {

                    break
                }
            }
        } catch (e: SocketException) {
            throw e
        } catch (e: Exception) {
            val error = e
            throw error
        }
    }

    fun receivingDataByBufferedReader() {
        try {
            val input = BufferedReader(InputStreamReader(socket.getInputStream()))
            val line = input.readLine()
        } catch (_: Exception) {
        }
    }


    fun receivingDataByXC() {
        try {
            val inputStream = socket.getInputStream()
            val input = inputStream.readBytes()
        } catch (_: Exception) { }

    }

    // starts up a coroutine that reads lines from the server until the stream ends
    fun startReceivingData() {
        // Running on the IO dispatcher keeps blocking readLine calls off the caller's thread, and
        // the loop ends when readLine returns null at end of stream.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val input = BufferedReader(InputStreamReader(socket?.getInputStream()))
                var line: String?
                while (input.readLine().also { line = it } != null) {
                }
            } catch (e: Exception) {
            }
        }
    }
}
