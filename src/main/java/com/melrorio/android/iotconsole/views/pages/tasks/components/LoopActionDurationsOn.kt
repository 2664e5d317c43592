/*
 * Builds the click action for the loop form's on-duration control. The returned suspend lambda,
 * once launched in a coroutine scope, hands the prompt provider state, form state, reload counter
 * and context to onClickToggleOnDuration through a private wrapper.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
fun LoopActionDurationsOn(
    context: Context,
    loopPromptProviderState: UbiPromptProviderState,
    loopDataForm: MutableState<UbiTaskDataFormLoop>,
    loopReloadCounter: MutableState<Int>
): suspend CoroutineScope.() -> Unit {
    // The lambda only captures the four arguments, so no prompt opens until the caller launches
    // it; each launch repeats the call against the same shared state objects.
    return {
        loopOnClickToggleOnDuration(
            promptProviderState = loopPromptProviderState,
            dataForm = loopDataForm,
            reloadCounter = loopReloadCounter,
            context = context
        )
    }
}

private suspend fun loopOnClickToggleOnDuration(
    promptProviderState: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    reloadCounter: MutableState<Int>,
    context: Context
) {
    // The editor's own handler prompts for the on duration in minutes and stores it in the form.
    onClickToggleOnDuration(promptProviderState, dataForm, reloadCounter, context)
}
