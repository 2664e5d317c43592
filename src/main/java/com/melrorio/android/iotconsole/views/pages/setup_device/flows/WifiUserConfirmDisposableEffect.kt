/*
 * Supplies a DisposableEffect body that does nothing on entry and resets the shared Wi-Fi
 * confirmation flag to false when the effect leaves the composition.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class WifiUserConfirmDisposableEffect(
    private val wifiUserConfirm: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * The scope goes unused. Compose calls the returned handle's dispose when the effect leaves
     * the composition or its keys change.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val state = wifiUserConfirm

        return object : DisposableEffectResult {
            // Clears the user's confirmation when the effect leaves the composition.
            override fun dispose() {
                state.value = false
            }
        }
    }
}
