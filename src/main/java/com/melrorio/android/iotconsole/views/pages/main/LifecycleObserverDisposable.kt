package com.melrorio.android.iotconsole.views.pages.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Stores the [lifecycleOwner] and the [observer] that was registered,
 * and provides the cleanup handle so the effect can deregister the observer
 * when the composable leaves the composition.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Deregisters the observer so the lifecycle owner stops calling it after the composable leaves
     * the composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
