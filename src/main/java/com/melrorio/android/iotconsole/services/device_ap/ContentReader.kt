/*
 * Fills the buffer with one stream read, returning the byte count or -1 at end of stream.
 */
package com.melrorio.android.iotconsole.services.device_ap

import java.io.InputStream

private class ContentReader(
    private val inputStream: InputStream, private val buffer: ByteArray
) {
    suspend operator fun invoke(): Int {
        return inputStream.read(buffer)
    }
}
