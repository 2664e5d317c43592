/*
 * Defines the Wi-Fi encryption choices for a picker. Each choice pairs a key with a string
 * resource label and a zero icon.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.form.enums

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

enum class SetupDeviceEncryptionType(override var key: String, override var label: Int, override var icon: Int) :
    UbiPickerOption {
    Auto("", R.string.SetupDeviceEncryptionType_Auto, 0),
    Open("NONE", R.string.SetupDeviceEncryptionType_Open, 0),
    WEP("WEP", R.string.SetupDeviceEncryptionType_WEP, 0),
    WPA("WPA", R.string.SetupDeviceEncryptionType_WPA, 0), ;

    /**
     * Exposes the key under another name, so it returns the same value as the key.
     */
    val description: String
        get() = key

    companion object {
        /**
         * Names the constants by hand, so a new constant appears here only if it is also added to
         * this list; each read builds a new list.
         */
        val all get() = listOf(Auto, Open, WEP, WPA)
    }
}
