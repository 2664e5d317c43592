/*
 * Starts the animation by setting the shared trigger flag to true, which recomposes readers of
 * that state; nothing here resets it.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.triggerAnimation(animateTrigger: MutableState<Boolean>) {
    animateTrigger.value = true
}
