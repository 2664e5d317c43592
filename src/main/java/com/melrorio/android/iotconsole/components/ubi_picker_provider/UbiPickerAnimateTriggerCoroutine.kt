/*
 * Suspend block that sets the held Compose Boolean state to true each time it runs, ignoring the
 * given scope.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class UbiPickerAnimateTriggerCoroutine(
    private val animateTrigger: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        animateTrigger.value = true
    }
}
