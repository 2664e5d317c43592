/*
 * Bundles a context and an SSID state into a suspend function object that forwards both to the
 * fill-Wi-Fi-info flow when invoked, leaving the scope argument unused.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Refresh the current Wi-Fi SSID to [wifiSSID].
 */
internal class RefreshWiFiSsidAction(
    private val context: Context,
    private val wifiSSID: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        UbiSetupDeviceFlowFillWiFiInfo.refreshCurrentWiFi(wifiSSID, context)
    }
}
