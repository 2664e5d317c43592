/*
 * Builds a disposable-effect callback whose dispose sets the shared confirmation flag to false, so
 * the flag is reset whenever the effect leaves the composition or restarts.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Resets the user confirmation flag when the effect leaves the composition.
 */
internal class WiFiUserConfirmDisposableEffect(private val wifiUserConfirm: MutableState<Boolean>) :
    Function1<DisposableEffectScope, DisposableEffectResult> {
  public override operator fun invoke(scope: DisposableEffectScope):
      DisposableEffectResult {
    // Nothing runs when the effect is entered; only dispose has an effect.
    return object : DisposableEffectResult {
      public override fun dispose() {
        wifiUserConfirm.value = false
      }
    }
  }
}
