/*
 * Returns the socket's input stream; getInputStream throws if the socket is closed or unconnected.
 */
package com.melrorio.android.iotconsole.services.device_ap

import java.io.InputStream
import java.net.Socket

private class InputStreamProvider(private val connection: Socket) {
    suspend operator fun invoke(): InputStream {
        return connection.getInputStream()
    }
}
