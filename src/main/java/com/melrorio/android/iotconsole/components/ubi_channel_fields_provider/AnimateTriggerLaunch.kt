/*
 * Suspending launch block that sets the shared animation flag to true; it ignores its scope and
 * never suspends.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AnimateTriggerLaunch(
    private val animateTrigger: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        animateTrigger.value = true
    }

}
