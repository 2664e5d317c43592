/*
 * Registers a dispose callback that resets the shared reloadCounter to zero when the enclosing
 * effect leaves composition.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

fun onDisposeReload(
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult = disposableEffect.onDispose {
    reloadCounter.value = 0
}
