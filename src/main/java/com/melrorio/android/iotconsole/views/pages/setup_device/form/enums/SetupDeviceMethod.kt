/*
 * Lists the device setup methods and maps each one to a string resource label.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.form.enums

import com.melrorio.android.iotconsole.R

enum class SetupDeviceMethod {
    BLE,
    AP,
    NO_COMMUNICATION_WITH_DEVICE;

    val label
        get() = when (this) {
            BLE -> R.string.SetupDeviceMethod_BLE
            AP -> R.string.SetupDeviceMethod_AP
            NO_COMMUNICATION_WITH_DEVICE -> R.string.SetupDeviceMethod_NO_COMMUNICATION_WITH_DEVICE
        }
}
