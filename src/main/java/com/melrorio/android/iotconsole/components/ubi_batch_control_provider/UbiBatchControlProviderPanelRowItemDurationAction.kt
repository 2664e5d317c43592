/*
 * Forwards a row's duration tap to onClickDuration, passing the index as position and the state as
 * promptProviderState; it suspends, so callers need a coroutine.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState

suspend fun UbiBatchControlProviderPanelRowItemDurationAction(
    context: Context,
    index: Int,
    state: UbiPromptProviderState,
    errorMessage: MutableState<String>
) {
    onClickDuration(
        errorMessage = errorMessage,
        context = context,
        position = index,
        promptProviderState = state
    )
}
