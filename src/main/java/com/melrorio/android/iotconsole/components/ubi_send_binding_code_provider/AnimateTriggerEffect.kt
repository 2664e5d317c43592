/*
 * Wraps a Boolean state as a suspending block that, when run, sets it to true and never resets it.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Coroutine body that switches the animation trigger on
internal class AnimateTriggerEffect(
    private val animateTrigger: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        animateTrigger.value = true
    }
}
