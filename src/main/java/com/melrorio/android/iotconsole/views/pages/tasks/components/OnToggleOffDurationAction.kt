/*
 * Packages the toggle-off duration handler with its prompt state, form state and reload counter,
 * so one object can be stored and invoked later from a coroutine.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

internal class OnToggleOffDurationAction(
    private val context: Context,
    private val promptProviderState: UbiPromptProviderState,
    private val dataForm: MutableState<UbiTaskDataFormLoop>,
    private val reloadCounter: MutableState<Int>
) {
    /**
     * Suspends until onClickToggleOffDuration finishes; reloadCounter is passed in under the name
     * stateCounter.
     */
    suspend operator fun invoke() {
        onClickToggleOffDuration(
            prompt = promptProviderState,
            dataForm = dataForm,
            stateCounter = reloadCounter,
            context = context
        )
    }
}
