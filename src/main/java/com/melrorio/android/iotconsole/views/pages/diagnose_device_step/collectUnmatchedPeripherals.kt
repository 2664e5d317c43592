package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.bluetooth.BluetoothDevice
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

// Keeps collecting found peripherals until one whose name matches the regex arrives;
// the last device seen is left in peripheralInfo.
suspend fun DiagnoseDeviceStepUi.collectUnmatchedPeripherals(
    regex: Regex,
    peripheralInfo: Ref.ObjectRef<BluetoothDevice>
) {
    // Suspends until a name matches or the values run out.
    peripheralFound
        .values
        .takeWhile { device ->
            peripheralInfo.element = device
            // The device is stored before this test, so a matching device also ends up in
            // peripheralInfo.
            device.name?.let { !regex.matches(it) } ?: true
        }.collect()
}
