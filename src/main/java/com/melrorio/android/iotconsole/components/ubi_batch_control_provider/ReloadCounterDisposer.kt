/*
 * DisposableEffect body that resets reloadCounter to 0 when the effect is disposed.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

val ReloadCounterDisposer: DisposableEffectScope.() -> DisposableEffectResult = {
    onDispose { reloadCounter.value = 0 }
}
