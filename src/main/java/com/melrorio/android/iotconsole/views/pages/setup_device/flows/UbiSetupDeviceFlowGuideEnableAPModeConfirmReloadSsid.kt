/*
 * A suspending wrapper that has UbiSetupDeviceFlowGuideEnableAPModeConfirm reload the current
 * network SSID into currentNetworkSSIDState.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun reloadSsidAfterCheck(context: Context, currentNetworkSSIDState: MutableState<String>) {
    UbiSetupDeviceFlowGuideEnableAPModeConfirm.reloadCurrentNetworkSSID(context, currentNetworkSSIDState)
}
