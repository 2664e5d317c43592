/*
 * A suspend effect block that sets the animation trigger and clears the entered code, ignoring its
 * coroutine scope.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetCodeEffect(
    private val animateTrigger: MutableState<Boolean>,
    private val codeValue: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(_s: CoroutineScope) {
        animateTrigger.value = true
        codeValue.value = ""
    }
}
