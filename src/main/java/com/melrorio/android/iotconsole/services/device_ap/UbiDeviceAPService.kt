/*
 * Runs one request and response exchange with a device over a TCP socket on its access point: SCSD
 * connects, sends the request, passes on each response and closes the socket. A single instance,
 * created on first use, holds the connection, write and read states as observable state flows,
 * along with a shared read buffer. sendCommand requires connectionState to be Ready, which the
 * connect step sets, so connect must run first. Responses reach callers through the hot
 * UbiDeviceResponseAsyncSequence flow, and every blocking step runs under its own timeout, which
 * is turned into a UbiError.
 */
package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.extensions.withTimeout
import com.melrorio.android.iotconsole.property_wrapper.UbiAtomic
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponseAsyncSequence
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.error.UbiError.ApDeviceSendCommandFailed
import java.net.Socket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.takeWhile

class UbiDeviceAPService {
    /**
     * Timeouts are in milliseconds: 10 s to connect, 10 s per write and 90 s per response read,
     * and each further response read after a tap also gets the 90 s limit.
     */
    private val CONNECT_TIMEOUT: Long = 10 * 1000
    private val WRITE_TIMEOUT: Long = 10 * 1000
    private val READ_TIMEOUT: Long = 90 * 1000

    /**
     * Holds the text of the response being read; waitResponse replaces it with an empty buffer
     * before each read, so it only holds the latest response.
     */
    internal var bufferForRead = UbiAtomic(StringBuffer(""))

    enum class ConnectionState {
        Setup, Ready
    }

    sealed class WriteState {
        data object Ready : WriteState()
        data object Waiting : WriteState()
        data class Terminated(val err: Exception?) : WriteState()
    }

    sealed class ReadState {
        data object Ready : ReadState()
        data object Waiting : ReadState()
        data class Terminated(val err: Exception?) : ReadState()
    }

    /**
     * The device's own address on its access point. The system properties ubi.device.ap.host and
     * ubi.device.ap.port, when set, point the link at another host (a stand-in device, say).
     */
    class UbiDeviceAPTarget {
        companion object {
            /**
             * Read on every access, so a property set at run time applies to the next connect; a
             * port value that is not an integer falls back to the default.
             */
            val HOST: String get() = System.getProperty("ubi.device.ap.host") ?: "192.168.1.1"
            val PORT: Int get() = System.getProperty("ubi.device.ap.port")?.toIntOrNull() ?: 5001
        }
    }

    /**
     * Exposed as state flows so other code can observe progress; each is reset at the start of its
     * connect, write or read.
     */
    internal var readState = MutableStateFlow<ReadState>(ReadState.Ready)
    internal var writeState = MutableStateFlow<WriteState>(WriteState.Ready)
    internal var connectionState = MutableStateFlow(ConnectionState.Setup)

    enum class SCSD_State {
        Connect, Connected, Request, Requested, Finished;

        var toString: String = toString()
    }

    companion object {

        /**
         * Created on first use and then reused, so every call made by SCSD works on the same
         * states and buffer.
         */
        private var instance: UbiDeviceAPService? = null
        private fun getInstance(): UbiDeviceAPService {
            if (instance == null) {
                instance = UbiDeviceAPService()
            }
            return instance as UbiDeviceAPService
        }

        /**
         * Reports Connect, Connected, Request, Requested and Finished in that order; if a step
         * throws, later states are not reported and the exception propagates, but the finally
         * block still closes any socket that was opened.
         */
        suspend fun SCSD(
            request: UbiDeviceRequest,
            onResponse: suspend (UbiDeviceResponse) -> Unit,
            onStateChange: suspend (SCSD_State) -> Unit,
            onStateChangeWithString: suspend (String) -> Unit,
        ) {
            var socket: Socket? = null
            try {
                getInstance().requestPermission(
                    onStateChangeWithString = onStateChangeWithString
                )
                onStateChange(SCSD_State.Connect)
                socket = getInstance().connect(
                    UbiDeviceAPTarget.HOST, UbiDeviceAPTarget.PORT,
                    onStateChangeWithString = onStateChangeWithString
                )
                onStateChange(SCSD_State.Connected)

                val conn: Socket? = socket
                // Pauses one second between the connect and the write of the request.
                delay(1000)

                onStateChange(SCSD_State.Request)
                // If connect returned null, no command is sent and sharedFlow is null, so the
                // collection below is skipped and Finished is still reported.
                val sharedFlow = conn?.let {
                    getInstance().sendCommand(
                        connection = it,
                        request = request,
                        onStateChangeWithString = onStateChangeWithString
                    )
                }
                onStateChange(SCSD_State.Requested)

                // Each response is handed on. A tap is an intermediate event, so the next
                // response is read into the sequence; the result ends takeWhile, so SCSD reaches
                // Finished and the socket is closed below.
                sharedFlow
                    ?.takeWhile {
                        // onResponse sees every response, including the one that stops collection:
                        // for tap, tap, result it is called three times and two extra reads are
                        // made.
                        onResponse(it)
                        val result = it.isTap
                        if (result && conn != null) {
                            UbiDeviceResponseAsyncSequence.addResponse(
                                getInstance().waitResponse(conn, getInstance().READ_TIMEOUT, onStateChangeWithString)
                            )
                        }
                        result
                    }
                    ?.collect {
                    }

                onStateChange(SCSD_State.Finished)
            } finally {
                if (socket != null) {
                    getInstance().disconnect(socket)
                }
            }
        }
    }

    /**
     * Only passes a status message to the callback.
     */
    suspend fun requestPermission(
        onStateChangeWithString: suspend (String) -> Unit,
    ) {
        onStateChangeWithString("Requesting permission...")
    }

    /**
     * Returns the socket ConnectLoop opened, or null if none was opened before it returned.
     */
    suspend fun connect(
        host: String = UbiDeviceAPTarget.HOST, port: Int = UbiDeviceAPTarget.PORT, timeout: Long = CONNECT_TIMEOUT,
        onStateChangeWithString: suspend (String) -> Unit
    ): Socket? {

        // The mutable holder lets ConnectLoop hand back the socket it opens and lets the catch
        // block close it if the connect fails partway.
        val socket = Ref.ObjectRef<Socket>()
        try {
            connectionState.value = ConnectionState.Setup

            ////////////////////////////////////////////////////////////////////////////////////
            //  sync call
            ////////////////////////////////////////////////////////////////////////////////////
            val expired = System.currentTimeMillis() + timeout

            // expired is the same limit as an absolute wall-clock time, so ConnectLoop can stop
            // retrying on its own; for example, a timeout of 10000 at time T gives T + 10000.
            withTimeout(timeout) {
                // Retries until a socket is connected (the state then becomes Ready) or the
                // deadline passes.
                ConnectLoop(
                    onStateChangeWithString, socket, this@UbiDeviceAPService,
                    expired, host, port
                ).invoke()
            }

            return socket.element
        } catch (e: Exception) {
            // The close is wrapped so that a failure to close does not replace the original error.
            runCatching { socket.element?.close() }
            // The branch matches when e equals UbiError.AsyncTimeout, which becomes
            // ApDeviceConnectFailed; any other exception is rethrown as is.
            throw when (UbiError.AsyncTimeout) {
                e -> UbiError.ApDeviceConnectFailed("Connect timeout")
                else -> e
            }
        }
    }

    /**
     * SCSD calls this from its finally block, so the socket is closed whether the exchange
     * succeeded or failed.
     */
    fun disconnect(connection: Socket) {
        connection.close()
    }

    /**
     * Writes the request, waits for the first response and returns the shared flow that response
     * was added to; SCSD adds any later responses to the same flow.
     */
    suspend fun sendCommand(
        connection: Socket, request: UbiDeviceRequest,
        onStateChangeWithString: suspend (String) -> Unit,
    ): MutableSharedFlow<UbiDeviceResponse> {
        ////////////////////////////////////////////////
        //1.Connection state is not ready.
        if (connectionState.value != ConnectionState.Ready) throw ApDeviceSendCommandFailed("Connection state is not ready.")

        // A collector of the shared sequence must only ever see this command's reply.
        UbiDeviceResponseAsyncSequence.sharedFlow.resetReplayCache()

        ////////////////////////////////////////////////
        //2.Write request
        onStateChangeWithString("Writing request...")
        writeRequest(
            connection,
            request = request,
            onStateChangeWithString = onStateChangeWithString
        )

        ////////////////////////////////////////////////
        //3.Wait response
        onStateChangeWithString("Writing response...")
        // With READ_TIMEOUT, the device has up to 90 s to send its first response.
        val response = waitResponse(
            connection = connection,
            timeout = READ_TIMEOUT,
            onStateChangeWithString = onStateChangeWithString
        )

        // 3.1. Add response to hot-flow async sequence
        UbiDeviceResponseAsyncSequence.addResponse(response)

        // 3.2. Get shared flow for the sequence
        val sharedFlow = UbiDeviceResponseAsyncSequence.sharedFlow

        // A shared flow never completes by itself, so callers must collect it with a stop
        // condition, as SCSD does with takeWhile.
        return sharedFlow
    }

    private suspend fun writeRequest(
        connection: Socket, request: UbiDeviceRequest,
        onStateChangeWithString: suspend (String) -> Unit,
    ) {
        val timeout = WRITE_TIMEOUT

        try {
            writeState.value = WriteState.Ready

            ///////////////////////////////////////////////////////////////////////////////////
            //  sync call
            ///////////////////////////////////////////////////////////////////////////////////
            withTimeout(timeout) {
                // The file-level writeRequest (UbiDeviceAPServiceWriteRequest.kt) writes the
                // request with its end mark and leaves writeState Terminated.
                writeRequest(onStateChangeWithString, request, connection)
                // Logged only once the write has finished within the limit, and it shows the
                // request text with its end mark.
                onStateChangeWithString("✅Write OK:\n${request.asStringWithEndMark()}".trimIndent())
            }
        } catch (e: Exception) {
            // When e equals UbiError.AsyncTimeout, it becomes ApDeviceSendCommandFailed; any other
            // exception passes through unchanged.
            throw when (UbiError.AsyncTimeout) {
                e -> ApDeviceSendCommandFailed("Write request timeout.")
                else -> e
            }
        }
    }

    private suspend fun waitResponse(
        connection: Socket, timeout: Long,
        onStateChangeWithString: suspend (String) -> Unit,
    ): UbiDeviceResponse {
        try {
            // Reset first so that text from an earlier response, such as a tap, is not mixed into
            // this one.
            bufferForRead.value = StringBuffer("")

            /////////////////////////////////////////////////////////////////////
            //NOTE: 1.wait
            readState.value = ReadState.Ready

            // Obtaining the stream runs on the IO dispatcher because socket calls may block.
            val inputStream = withContext(Dispatchers.IO) {
                connection.getInputStream()
            }

            /////////////////////////////////////////////////////////////////////
            //NOTE: 2.read
            val buf = ByteArray(1024)

            ///////////////////////////////////////////////////////////////
            //Note: prepare to wait.
            onStateChangeWithString("Waiting read...[buffer=1024]")
            if (readState.value != ReadState.Ready) {
                throw ApDeviceSendCommandFailed("Wait response timeout.")
            }

            ///////////////////////////////////////////////////////////////
            //Note: wait for read
            readState.value = ReadState.Waiting

            // The absolute deadline passed down with the buffer matches the outer limit; for
            // example, a timeout of 90000 at time T gives T + 90000.
            val expired = System.currentTimeMillis() + timeout
            val ret = withTimeout(timeout) {
                //==============================================================================
                // The file-level waitResponse (UbiDeviceAPServiceReadResponse.kt) appends what it
                // reads to bufferForRead until the text is one whole response.
                waitResponse(onStateChangeWithString, buf, expired, inputStream).also {
                    // Logs the text gathered in bufferForRead, which now holds the whole response.
                    onStateChangeWithString("✅Read ok:\n${bufferForRead.value}")
                }
            }
            return ret
        } catch (e: Exception) {
            // A read timeout becomes ApDeviceSendCommandFailed, the same error type a write
            // timeout produces; other exceptions are rethrown unchanged.
            throw when (UbiError.AsyncTimeout) {
                e -> ApDeviceSendCommandFailed("Wait response timeout.")
                else -> e
            }
        }
    }
}
