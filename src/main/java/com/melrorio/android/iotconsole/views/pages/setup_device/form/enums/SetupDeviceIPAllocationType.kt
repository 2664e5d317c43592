/*
 * Defines the IP allocation choices for a picker. Each choice pairs a lowercase key with a string
 * resource label and a zero icon.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.form.enums

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

enum class SetupDeviceIPAllocationType(override var key: String, override var label: Int, override var icon: Int) :
    UbiPickerOption {
    DHCP("dhcp", R.string.SetupDeviceIPAllocationType_DHCP, 0),
    Static("static", R.string.SetupDeviceIPAllocationType_Static, 0), ;

    val description get() = key


    companion object {
        /**
         * Built from values(), so any new constant joins this list automatically, in declaration
         * order.
         */
        val all get() = values().toList()
    }

}
