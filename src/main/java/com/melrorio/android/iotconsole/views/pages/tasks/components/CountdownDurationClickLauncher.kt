/*
 * Starts the countdown duration click handling without suspending the caller, by running
 * countdownDurationClickAction as a new coroutine in the given scope.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun countdownDurationClickLauncher(
    scope: CoroutineScope,
    context: Context,
    promptProviderState: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>
) {
    // The returned Job is dropped, so this function returns before the prompt work finishes, and
    // cancellation happens only through the scope.
    scope.launch {
        countdownDurationClickAction(context, promptProviderState, dataForm, reloadCounter)
    }
}
