/*
 * Stores a picked option in the shared IP allocation type state; the option must be that enum
 * type, since any other picker option makes the cast throw ClassCastException.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType

/**
 * A Wi-Fi Type change handler.
 */
internal class WiFiTypeChangeHandler(
    private val wifiType: MutableState<SetupDeviceIPAllocationType>
) : (UbiPickerOption) -> Unit {
    override fun invoke(it: UbiPickerOption) {
        wifiType.value = it as SetupDeviceIPAllocationType
    }
}
