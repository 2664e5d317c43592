/*
 * Writes each text edit straight into the shared password state, replacing the whole string with
 * no trimming or checks.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.MutableState

/**
 * A Wi-Fi Password change handler.
 */
internal class WiFiPasswordChangeHandler(
    private val wifiPassword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        wifiPassword.value = it
    }
}
