/*
 * Stores each edited SSID string unchanged in the shared state, overwriting whatever value it held
 * before.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.MutableState

/**
 * A Wi-Fi SSID change handler.
 */
internal class WiFiSsidChangeHandler(
    private val wifiSSID: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        wifiSSID.value = it
    }
}
