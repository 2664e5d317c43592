/*
 * Writes a picker's chosen option into shared state holding the Ethernet IP allocation type, so it
 * can serve as a (UbiPickerOption) -> Unit callback.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType

internal class EthTypePickerHandler(
    private val ethType: MutableState<SetupDeviceIPAllocationType>,
) : (UbiPickerOption) -> Unit {

    override fun invoke(it: UbiPickerOption) {
        // Any option that is not a SetupDeviceIPAllocationType throws ClassCastException here.
        ethType.value = it as SetupDeviceIPAllocationType
    }
}
