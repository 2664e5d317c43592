/*
 * Disposal-only effect for a DisposableEffect: nothing runs on entry, and leaving composition
 * resets the confirmation flag.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class WifiUserConfirmEffect(val wifiUserConfirm: MutableState<Boolean>) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // cancel confirm when disposed
        return scope.onDispose {
            // Also runs when the effect restarts on changed keys, clearing any earlier
            // confirmation.
            wifiUserConfirm.value = false
        }
    }

}
