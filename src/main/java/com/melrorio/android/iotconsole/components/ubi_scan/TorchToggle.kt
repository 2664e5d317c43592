/*
 * Adapts the torch button into a no-argument function that calls onClickTorch with the shared
 * isTorchOff state inside animateScope.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TorchToggle(
    private val animateScope: CoroutineScope,
    private val isTorchOff: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the MutableState holder itself, not a snapshot of its current value.
        animateScope.launch { onClickTorch(isTorchOff) }
    }
}
