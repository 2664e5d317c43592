/*
 * Calls checkState at least once, then repeatedly until it succeeds or the absolute millisecond
 * deadline timeoutTime passes, then throws BluetoothNotAvailable with the state text.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import com.melrorio.android.iotconsole.services.error.UbiError

internal suspend fun UbiDeviceBluetoothService.requestPermissionWait(
    timeoutTime: Long,
) {
    do {
        if (checkState()) {
            return
        }
    } while (System.currentTimeMillis() < timeoutTime)
    throw UbiError.BluetoothNotAvailable(getStateString())
}
