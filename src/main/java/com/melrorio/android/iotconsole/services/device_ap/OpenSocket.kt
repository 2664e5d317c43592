/*
 * Opens a blocking TCP socket to host and port; the constructor throws on failure.
 */
package com.melrorio.android.iotconsole.services.device_ap

import java.net.Socket

internal class OpenSocket(private val host: String, private val port: Int) {
    suspend operator fun invoke(): Socket {
        return Socket(host, port)
    }
}
