/*
 * Suspend effect that sets the shared Boolean state to true when run; the scope argument is not
 * used.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 動畫 Trigger
 *
 * 動畫，將 MutableState setTrue
 */
class AnimateTriggerEffect(
    private val animateTrigger: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        animateTrigger.value = true
    }
}
