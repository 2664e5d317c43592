/*
 * A click callback for the duration field that holds scope, context, the prompt provider state,
 * the form state and the reload counter. Each invoke launches scheduleOnClickDurationCoroutine
 * with them.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScheduleOnClickDurationLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val promptProviderState: UbiPromptProviderState,
    private val dataForm: MutableState<UbiTaskDataFormSchedule>,
    private val reloadCounter: MutableState<Int>
): () -> Unit {
    override fun invoke() {
        // The coroutine runs independently: invoke returns before the handler finishes, and two
        // quick clicks give two concurrent runs on the same dataForm.
        scope.launch {
            scheduleOnClickDurationCoroutine(
                context, promptProviderState, 
                dataForm, reloadCounter);
        }
    }
}
