/*
 * Called like a function, it reports whether a block carries an error.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

internal class SendCommandErrorCheck {
    operator fun invoke(block: PeripheralDataBlock): Boolean {
        return block.error != null
    }
}
