/*
 * Provides a DisposableEffect body that does nothing on entry. On disposal, it clears the expected
 * device SSID and the current network SSID, and withdraws the user's confirmation.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class UbiSetupDeviceFlowGuideEnableAPModeConfirmEffect(
    private val expectedDeviceSSIDState: MutableState<String>,
    private val currentNetworkSSIDState: MutableState<String>,
    private val userConfirmState: MutableState<Boolean>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // clean up
        return object : DisposableEffectResult {
            /**
             * These states are shared MutableStates, so resetting them here keeps stale SSIDs and
             * confirmations from surviving the effect.
             */
            override fun dispose() {
                expectedDeviceSSIDState.value = ""
                currentNetworkSSIDState.value = ""
                userConfirmState.value = false
            }
        }
    }
}
