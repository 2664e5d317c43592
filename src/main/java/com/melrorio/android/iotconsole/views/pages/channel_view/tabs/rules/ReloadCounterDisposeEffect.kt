/*
 * Compose disposable effect that resets the shared reloadCounter to zero once the effect leaves
 * composition.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object ReloadCounterDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope) = scope.onDispose { reloadCounter.value = 0 }
}
