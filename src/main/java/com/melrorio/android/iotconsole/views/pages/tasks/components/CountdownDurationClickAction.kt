/*
 * Suspending entry point for a click on the countdown duration field, which forwards to
 * onClickDurationCountdown.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown

suspend fun countdownDurationClickAction(
    context: Context,
    promptProviderState: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>
) {
    // The arguments are reordered here: the prompt provider moves to the front and context moves
    // to the end, matching the order onClickDurationCountdown takes.
    onClickDurationCountdown(promptProviderState, dataForm, reloadCounter, context)
}
