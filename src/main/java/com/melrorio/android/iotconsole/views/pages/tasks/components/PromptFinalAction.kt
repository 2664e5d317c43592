/*
 * Has the same launch-and-return callback shape as OptionsFinalAction, but runs
 * onClickFinalActionDuration through the prompt provider instead of an options provider.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PromptFinalAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val promptProviderState: UbiPromptProviderState,
    private val dataForm: MutableState<UbiTaskDataFormLoop>,
    private val reloadCounter: MutableState<Int>
) :
    () -> Unit {
    /**
     * Each call launches a new coroutine, so two quick taps start two independent handlers working
     * on the same form state.
     */
    override fun invoke() {
        scope.launch {
            onClickFinalActionDuration(
                prompt = promptProviderState,
                dataForm = dataForm,
                stateCounter = reloadCounter,
                context = context
            )
        }
    }
}
