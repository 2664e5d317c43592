/*
 * Opens a socket to host and port on the IO dispatcher in a loop, stores it in the shared
 * reference, reports progress text, and sets the service state to Ready once the stored socket is
 * connected.
 */
package com.melrorio.android.iotconsole.services.device_ap

import com.melrorio.android.iotconsole.services.error.UbiError

import java.net.Socket

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class ConnectLoop(
    private val onStateChangeWithString: suspend ((String) -> Unit),
    private val connection: Ref.ObjectRef<Socket>,
    private val service: UbiDeviceAPService,
    private val timeoutTime: Long,
    private val host: String,
    private val port: Int
) {
    suspend operator fun invoke() {
        while (true) {
            // A failed attempt is retried until the timeout is reached.
            try {
                onStateChangeWithString("Start connect...")
                connection.element = withContext(Dispatchers.IO) {
                    OpenSocket(host, port).invoke()
                }
            } catch (e: Exception) {
            }
            onStateChangeWithString("Waiting ready...")
            delay(1000L)
            // A failed open leaves the reference unchanged, so this check reads whichever socket
            // was stored last.
            if (connection.element?.isConnected == true) {
                service.connectionState.value = UbiDeviceAPService.ConnectionState.Ready
                return
            }
            // timeoutTime is an absolute epoch-millisecond deadline checked once per loop, so with
            // instant failures a deadline 2500 ms away allows three attempts.
            if (System.currentTimeMillis() >= timeoutTime) {
                throw UbiError.AsyncTimeout
            }
        }
    }
}
