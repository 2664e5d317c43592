/*
 * Copies each toggle value into the shared remember state, which then holds the last value
 * reported.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.MutableState

/**
 * A Wi-Fi remember change handler.
 */
internal class WiFiRememberChangeHandler(
    private val wifiRemember: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        wifiRemember.value = it
    }
}
