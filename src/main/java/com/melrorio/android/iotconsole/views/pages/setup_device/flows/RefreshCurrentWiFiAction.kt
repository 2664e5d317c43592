/*
 * Wraps a no-argument callback that, each time it is invoked, starts a coroutine in the given
 * scope and passes the permission launcher, the SSID state and the context to
 * refreshCurrentWiFiWithCheckPermission.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a refresh of the current Wi-Fi SSID, asking for the permission if needed.
 */
internal class RefreshCurrentWiFiAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val wifiSSID: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        // invoke returns before the refresh finishes, so any result only shows up later in the
        // shared wifiSSID state.
        scope.launch {
            UbiSetupDeviceFlowFillWiFiInfo.refreshCurrentWiFiWithCheckPermission(requestPermissionLauncher, wifiSSID, context)
        }
    }
}
