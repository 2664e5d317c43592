/*
 * Returns the AP-mode confirm step to its starting state: it clears the confirmation, refills the
 * expected SSID, and then reloads the current network SSID.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel

internal suspend fun resetGuideEnableAPModeConfirm(
    userConfirmState: MutableState<Boolean>,
    expectedDeviceSSIDState: MutableState<String>,
    context: Context,
    currentNetworkSSIDState: MutableState<String>
) {
    userConfirmState.value = false
    // The expected SSID is read from the view model at reset time, so it reflects its latest
    // value.
    expectedDeviceSSIDState.value = UbiSetupDeviceViewModel.expectedDeviceSSID
    UbiSetupDeviceFlowGuideEnableAPModeConfirm.reloadCurrentNetworkSSID(context, currentNetworkSSIDState)
}
