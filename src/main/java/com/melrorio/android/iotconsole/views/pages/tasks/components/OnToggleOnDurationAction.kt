/*
 * Holds the prompt state, form state and reload counter for the toggle-on duration handler, so one
 * object can be kept and invoked later from a coroutine.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

internal class OnToggleOnDurationAction(
    private val context: Context,
    private val promptProviderState: UbiPromptProviderState,
    private val dataForm: MutableState<UbiTaskDataFormLoop>,
    private val reloadCounter: MutableState<Int>
) {
    /**
     * Suspends until onClickToggleOnDuration completes; reloadCounter is passed in as
     * stateCounter.
     */
    suspend operator fun invoke() {
        onClickToggleOnDuration(
            prompt = promptProviderState,
            dataForm = dataForm,
            stateCounter = reloadCounter,
            context = context
        )
    }
}
