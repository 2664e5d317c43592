/*
 * Sets the shared animation flag to true when run as a suspending block in a coroutine scope.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AnimateTriggerAction(private val animateTrigger: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        animateTrigger.value = true
    }
}
