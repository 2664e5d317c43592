/*
 * Stores a picked APN option, then refills the key, username and password states from it via
 * updateByAPNOption.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

class ApnTypeSelectedHandler(val apnType: MutableState<UbiSetupDeviceFlowFillAPNInfo.APNTypeOption>,
                             val apnKey: MutableState<String>,
                             val apnUsername: MutableState<String>,
                             val apnPassword: MutableState<String>) : (UbiPickerOption) -> Unit {
    override fun invoke(it: UbiPickerOption) {
        // The cast throws for any other option type, and the assignment comes first because the
        // next call reads apnType.value.
        apnType.value = it as UbiSetupDeviceFlowFillAPNInfo.APNTypeOption

        UbiSetupDeviceFlowFillAPNInfo.updateByAPNOption(
            apnKey, apnUsername, apnPassword, apnType.value
        )
    }
}
