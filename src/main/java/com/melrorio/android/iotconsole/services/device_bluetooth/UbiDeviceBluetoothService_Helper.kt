/*
 * Runs one scan, connect, send cycle against a Bluetooth device matched by name, reporting
 * progress as SCSD_State steps and as free-text messages. SCSD asks for permission and scans. It
 * stores the found peripheral in the companion's shared peripheralInfo, connects through
 * connectWithRetry, then sends one request and passes each reply to onResponse. Cleanup in finally
 * runs whether the cycle succeeds or throws.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponse
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceResponseAsyncSequence
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.takeWhile

/**
 * Attempts connect up to maxRetries times, pausing delayMillis after each failure but the last.
 * With the defaults that is 5 attempts and 4 pauses of 2000 ms, then the fifth exception is
 * rethrown. With maxRetries of 0 or less it returns without trying.
 */
private suspend fun UbiDeviceBluetoothService.Companion.connectWithRetry(
    peripheralInfo: PeripheralInfo,
    onStateChangeWithString: suspend (String) -> Unit,
    maxRetries: Int = 5,
    delayMillis: Long = 2000L,
) {

    var counter: Int = 0
    while (counter < maxRetries) {
        try {
            onStateChangeWithString("Connect to specified peripheral.counter:$counter")
            getInstance().connect(
                peripheralInfo, onStateChangeWithString
            )
            return // Connection successful, exit the loop
        } catch (e: Exception) {
            if (++counter >= maxRetries) {
                throw e // Max retries reached, rethrow the exception
            }
            delay(delayMillis) // Wait before the next attempt
        }
    }
}

suspend fun UbiDeviceBluetoothService.Companion.SCSD(
    bleName: String,
    request: UbiDeviceRequest,
    onResponse: suspend (UbiDeviceResponse) -> Unit,
    onStateChange: suspend (SCSD_State) -> Unit,
    onStateChangeWithString: suspend (String) -> Unit,
) {
    try {
        getInstance().requestPermission(onStateChangeWithString)
        onStateChange(SCSD_State.Scan)
        // The !! throws when no peripheral matches, so no later step runs, though the finally
        // block still does.
        peripheralInfo = getInstance().scanForVagueName(bleName, onStateChangeWithString)!!
        onStateChange(SCSD_State.Scanned)
        delay(1000)
        onStateChange(SCSD_State.Connect)
        connectWithRetry(peripheralInfo, onStateChangeWithString)
        onStateChange(SCSD_State.Connected)
        delay(1000)
        onStateChange(SCSD_State.Request)
        val responses = getInstance().sendCommand(
            request,
            onStateChangeWithString,
        )
        onStateChange(SCSD_State.Requested)
        // Each response is handed on. A tap is an intermediate event, so the next reply is read
        // into the sequence; the result ends takeWhile, as on the access-point link.
        responses.takeWhile {
            onResponse(it)
            val result = it.isTap
            if (result) {
                // Reading the next reply needs the characteristic again; if it is gone, this error
                // stops collection and propagates after cleanup.
                val characteristic = getInstance().getMelroRioCharacteristic()
                    ?: throw UbiError.BluetoothSendCommandFailed("Characteristic disappeared?")
                UbiDeviceResponseAsyncSequence.addResponse(
                    getInstance().waitResponse(characteristic, onStateChangeWithString)
                )
            }
            result
        }.collect {}
        onStateChange(SCSD_State.Finished)
    } finally {
        // This checks the shared connect state, not whether this call made the connection.
        if (peripheralConnectState.value is PeripheralConnectState.Connected) {
            getInstance().disconnect(onStateChangeWithString)
        } else {
            getInstance().checkBluetoothGatt(onStateChangeWithString)
        }
    }
}
