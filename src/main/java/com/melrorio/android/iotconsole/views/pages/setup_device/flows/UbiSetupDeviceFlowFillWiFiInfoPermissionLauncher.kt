/*
 * Handles the outcome of a permission request. If it was granted, it refreshes the current Wi-Fi
 * SSID into wifiSSIDState; if not, it shows a permission-failed error dialog. Both actions run in
 * coroutines launched on the given scope.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because it implements (Boolean) -> Unit, an instance can be passed directly as a result
 * callback.
 */
internal class UbiSetupDeviceFlowFillWiFiInfoPermissionLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val wifiSSIDState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            scope.launch {
                UbiSetupDeviceFlowFillWiFiInfo.refreshCurrentWiFi(wifiSSIDState, context)
            }
        } else {
            scope.launch {
                UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.RequestPermissionFailed)
            }
        }
    }
}
