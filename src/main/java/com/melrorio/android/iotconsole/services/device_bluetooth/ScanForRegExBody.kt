/*
 * Collects found peripherals, reporting each one whose name does not match regex through
 * onStateChangeWithString, and stops at the first whose name matches.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

import kotlin.jvm.internal.Ref
import kotlin.text.Regex

import kotlinx.coroutines.flow.takeWhile

internal suspend fun UbiDeviceBluetoothService.scanForRegExBody(
    peripheralInfo: Ref.ObjectRef<PeripheralInfo?>,
    regex: Regex, onStateChangeWithString: suspend (String) -> Unit,
) {
    // Collect found peripherals until one whose name matches the pattern shows up
    peripheralFound.values
    .takeWhile { data ->
        peripheralInfo.element = PeripheralInfo(data.bluetoothDevice)
        // peripheralInfo is updated before the test, so on a match it holds the matching
        // peripheral, which takeWhile does not pass on to be reported.
        with (data.bluetoothDevice!!) {
            !regex.matches(name)
        }
    }
    .collect { data ->
        onStateChangeWithString("Peripheral: $data")
    }
}
