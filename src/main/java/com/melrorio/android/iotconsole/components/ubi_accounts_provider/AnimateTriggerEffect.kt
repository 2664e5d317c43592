/*
 * Suspending effect that switches a shared Boolean animation flag on when it runs.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AnimateTriggerEffect(
    private val animateTrigger: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only ever sets true; nothing here sets it back to false.
        animateTrigger.value = true
    }
}
