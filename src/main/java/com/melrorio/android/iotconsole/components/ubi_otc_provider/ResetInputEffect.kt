/*
 * Resets the code input by raising an animation trigger flag and clearing the entered text, both
 * held in shared states.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 *
 * Description: Component input while reset status
 */
interface ResetInputEffect {
    suspend operator fun CoroutineScope.invoke()
}

class ResetInputEffectImpl(
    private val animateTriggerState: MutableState<Boolean>,
    private val valueState: MutableState<String>
) : ResetInputEffect {
    override suspend fun CoroutineScope.invoke() {
        // Only sets the flag to true; this code never clears it.
        animateTriggerState.value = true
        valueState.value = ""
    }
}
