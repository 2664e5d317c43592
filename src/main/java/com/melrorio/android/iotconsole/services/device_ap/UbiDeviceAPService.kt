package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.extensions.withTimeout
import com.melrorio.android.iotconsole.property_wrapper.UbiAtomic
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponseAsyncSequence
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.error.UbiError.ApDeviceSendCommandFailed
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.takeWhile

/**
 * One shared instance holds the connection, read and write state flows, so every SCSD call reads
 * and resets the same flags.
 */
class UbiDeviceAPService {
    /**
     * Timeouts are in milliseconds: 10 * 1000 = 10 s for connect and write, 90 * 1000 = 90 s for
     * waiting on the response.
     */
    private val CONNECT_TIMEOUT: Long = 10 * 1000
    private val WRITE_TIMEOUT: Long = 10 * 1000
    private val READ_TIMEOUT: Long = 90 * 1000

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

    class UbiDeviceAPTarget {
        companion object {
            const val HOST = "192.168.1.1"
            const val PORT = 5001
        }
    }

    internal var readState = MutableStateFlow<ReadState>(ReadState.Ready)
    internal var writeState = MutableStateFlow<WriteState>(WriteState.Ready)
    internal var connectionState = MutableStateFlow(ConnectionState.Setup)

    enum class SCSD_State {
        Connect, Connected, Request, Requested, Finished;

        // Set from the enum's default toString(), so it holds the constant's name, e.g. "Connect".
        var toString: String = toString()
    }

    companion object {

        private var instance: UbiDeviceAPService? = null
        /**
         * Created on the first call and reused afterwards.
         */
        private fun getInstance(): UbiDeviceAPService {
            if (instance == null) {
                instance = UbiDeviceAPService()
            }
            return instance as UbiDeviceAPService
        }

        /**
         * Steps run in this order: permission, Connect, connect, Connected, a 1 s pause, Request,
         * send, Requested, collect responses, Finished. The socket is closed even if a step
         * throws.
         */
        suspend fun SCSD(
            request: UbiDeviceRequest,
            onResponse: suspend (UbiDeviceResponse) -> Unit,
            onStateChange: suspend (SCSD_State) -> Unit,
            onStateChangeWithString: suspend (String) -> Unit,
        ) {
            // Declared outside the try so the finally block can close a socket that is already
            // open when a later step fails.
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
                delay(1000)

                onStateChange(SCSD_State.Request)
                // If connect returned null, no command is sent and sharedFlow stays null, but
                // Request and Requested are still reported.
                val sharedFlow = conn?.let {
                    getInstance().sendCommand(
                        connection = it,
                        request = request,
                        onStateChangeWithString = onStateChangeWithString
                    )
                }
                onStateChange(SCSD_State.Requested)

                // The predicate always returns true, so takeWhile never ends the collection itself
                // and every emitted response reaches onResponse.
                sharedFlow
                    ?.takeWhile {
                        onResponse(it)
                        val result = true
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

    suspend fun requestPermission(
        onStateChangeWithString: suspend (String) -> Unit,
    ) {
        onStateChangeWithString("Requesting permission...")
    }

    /**
     * Returns the socket passed to onConnected, or null if that callback never ran before the
     * inner connect returned.
     */
    suspend fun connect(
        host: String = "192.168.1.1", port: Int = 5001, timeout: Long = CONNECT_TIMEOUT,
        onStateChangeWithString: suspend (String) -> Unit
    ): Socket? {

        try {
            // Reset to Setup so a Ready left from an earlier connection cannot pass the check in
            // sendCommand.
            connectionState.value = ConnectionState.Setup
            var socket: Socket? = null

            ////////////////////////////////////////////////////////////////////////////////////
            //  sync call
            ////////////////////////////////////////////////////////////////////////////////////
            val expired = System.currentTimeMillis() + timeout

            withTimeout(timeout) {
                connect(
                    host = host, port = port,
                    onConnected = {
                        socket = it
                    },
                    onFailure = {
                        throw it
                    },
                    onStateChange = { _, str, _ ->
                        onStateChangeWithString(str)

                        //==============================================================================
                        //////////////////////////////////////////////////////////////////////////
                        //[★☆★★Conditions for termination]
                        if (READY == expected(expired)) {
                            // The callback returns true only once this has flipped the state to
                            // Ready. Until expected(expired) yields READY it stays Setup and the
                            // callback returns false.
                            connectionState.value = ConnectionState.Ready
                        }
                        //==============================================================================

                        connectionState.value == ConnectionState.Ready
                    }
                )
            }

            return socket
        } catch (e: Exception) {
            // Compares e with UbiError.AsyncTimeout by equality. Only that error becomes
            // ApDeviceConnectFailed, and any other exception is rethrown unchanged.
            throw when (UbiError.AsyncTimeout) {
                e -> UbiError.ApDeviceConnectFailed("Connect timeout")
                else -> e
            }
        }
    }

    fun disconnect(connection: Socket) {
        connection.close()
    }

    suspend fun sendCommand(
        connection: Socket, request: UbiDeviceRequest,
        onStateChangeWithString: suspend (String) -> Unit,
    ): MutableSharedFlow<UbiDeviceResponse> {
        ////////////////////////////////////////////////
        //1.Connection state is not ready.
        if (connectionState.value != ConnectionState.Ready) throw ApDeviceSendCommandFailed("Connection state is not ready.")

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
        // Uses READ_TIMEOUT (90 s), not the 10 s write timeout.
        val response = waitResponse(
            connection = connection,
            timeout = READ_TIMEOUT,
            onStateChangeWithString = onStateChangeWithString
        )

        // 3.1. Add response to hot-flow async sequence
        UbiDeviceResponseAsyncSequence.addResponse(response)

        // 3.2. Get shared flow for the sequence
        val sharedFlow = UbiDeviceResponseAsyncSequence.sharedFlow

        return sharedFlow
    }

    private suspend fun writeRequest(
        connection: Socket, request: UbiDeviceRequest,
        onStateChangeWithString: suspend (String) -> Unit,
    ) {
        val timeout = WRITE_TIMEOUT

        try {
            // In the callback below, Connector events return true in Ready or Terminated and false
            // in Waiting. Processor events always return true.
            writeState.value = WriteState.Ready

            ///////////////////////////////////////////////////////////////////////////////////
            //  sync call
            ///////////////////////////////////////////////////////////////////////////////////
            withTimeout(timeout) {
                write(
                    data = request.bytes,
                    connection = connection,
                    onWritten = { count, _ ->
                        onStateChangeWithString("✅Write OK[$count bytes]:\n${request.value}".trimIndent())
                    },
                    onFailure = {
                        throw it
                    },
                    onStateChange = { event, str, socket ->
                        //////////////////////////////////////////////////////////////
                        //Note: Conditions for exiting
                        when (event) {
                            is UbiEvent.Connector -> {
                                when (writeState.value) {
                                    is WriteState.Ready -> true
                                    is WriteState.Waiting -> false
                                    is WriteState.Terminated -> true
                                }.also {
                                    onStateChangeWithString(str)
                                }
                            }
                            is UbiEvent.Processor -> true.also {
                                onStateChangeWithString(str)
                            }
                        }
                    }
                )
            }
        } catch (e: Exception) {
            // Only AsyncTimeout is mapped to a write timeout error. Other failures keep their own
            // type.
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
            // Cleared so text from an earlier response is not prepended to this one.
            bufferForRead.value = StringBuffer("")

            /////////////////////////////////////////////////////////////////////
            //NOTE: 1.wait
            readState.value = ReadState.Ready

            // getInputStream runs on the IO dispatcher.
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

            // Deadline used after read returns to tell a timeout from a normal finish.
            val expired = System.currentTimeMillis() + timeout
            val ret = withTimeout(timeout) {
                //==============================================================================
                read(
                    buf = buf,
                    inputStream = inputStream,
                    onRead = { count ->
                        onStateChangeWithString("✅Read ok[$count bytes]:\n${bufferForRead.value}")
                    },
                    onFailure = {
                        throw it
                    },
                    onStateChange = { event, str, inputStream ->
                        //Note: 1. Conditions for exiting
                        when (event) {
                            is UbiEvent.Connector -> {
                                when (readState.value) {
                                    is ReadState.Ready -> true
                                    is ReadState.Waiting -> false
                                    is ReadState.Terminated -> true
                                }.also {
                                    onStateChangeWithString(str)
                                }
                            }
                            is UbiEvent.Processor -> false.also {
                                onStateChangeWithString(str)
                            }
                        }
                    }
                )

                ///////////////////////////////////////////////////////////////
                //Note: time-out handle
                when (READY == expected(expired)) {
                    true -> throw ApDeviceSendCommandFailed("Wait response timeout.")
                    false -> {
                        ///////////////////////////////////////////////////////////////
                        //Note: get response
                        UbiDeviceResponse(bufferForRead.value.toString())
                    }
                }
            }
            return ret as UbiDeviceResponse
        } catch (e: Exception) {
            // Same AsyncTimeout mapping as connect and writeRequest. The read timeout and the
            // check above give the same message.
            throw when (UbiError.AsyncTimeout) {
                e -> ApDeviceSendCommandFailed("Wait response timeout.")
                else -> e
            }
        }
    }
}
