package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Permission-result callback. Both outcomes are handed to a coroutine in scope, so the handlers
 * can suspend and finish after invoke returns.
 */
internal class UbiSetupDeviceFlowFillWiFiInfoPermissionLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val wifiSSIDState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            scope.launch {
                UbiSetupDeviceFlowFillWiFiInfo.onWifiPermissionGranted(context, wifiSSIDState)
            }
        } else {
            scope.launch {
                UbiSetupDeviceFlowFillWiFiInfo.onWifiPermissionDenied(context)
            }
        }
    }
}
