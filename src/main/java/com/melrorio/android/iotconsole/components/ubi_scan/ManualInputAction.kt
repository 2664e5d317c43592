/*
 * Adapts the manual-input callback into a no-argument function that launches it in animateScope.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ManualInputAction(
    private val animateScope: CoroutineScope,
    private val onClickInputManually: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The callback runs only while animateScope is still active.
        animateScope.launch { onClickInputManually.invoke() }
    }
}
