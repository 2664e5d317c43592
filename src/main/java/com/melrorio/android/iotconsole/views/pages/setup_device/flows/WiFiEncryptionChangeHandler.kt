/*
 * Handles a picker selection by storing it as the encryption type and, for the open type only,
 * blanking the password state, so both states change together.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceEncryptionType

/**
 * A Wi-Fi encryption change handler
 */
internal class WiFiEncryptionChangeHandler(
    private val wifiEncryptionType: MutableState<SetupDeviceEncryptionType>,
    private val wifiPassword: MutableState<String>
) : (UbiPickerOption) -> Unit {
    override fun invoke(it: UbiPickerOption) {
        // The cast throws ClassCastException if the picker supplies an option of another type.
        wifiEncryptionType.value = it as SetupDeviceEncryptionType
        val value = wifiEncryptionType.value
        if (value == SetupDeviceEncryptionType.Open) {
            wifiPassword.value = ""
        }
    }
}
