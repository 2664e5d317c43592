/*
 * Starts the countdown action click handling without suspending the caller, by running
 * countdownActionClickAction as a new coroutine in the given scope.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun countdownActionClickLauncher(
    scope: CoroutineScope,
    optionsProviderState: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>
) {
    // The returned Job is dropped, so this function returns before the action finishes, and the
    // work can only be cancelled through the scope itself.
    scope.launch {
        countdownActionClickAction(optionsProviderState, context, dataForm, reloadCounter)
    }
}
