/*
 * Packs the action-click dependencies into an object that can be used wherever a () -> Unit
 * callback is expected. Each invocation starts a coroutine in the stored scope that runs
 * scheduleOnClickActionCoroutine.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScheduleOnClickActionLauncher(
    private val scope: CoroutineScope,
    private val optionsProviderState: UbiOptionsProviderState,
    private val context: Context,
    private val dataForm: MutableState<UbiTaskDataFormSchedule>,
    private val reloadCounter: MutableState<Int>
): () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke never waits for the handler to finish. Repeated clicks
        // start separate coroutines that can overlap, and cancelling scope cancels them.
        scope.launch {
            scheduleOnClickActionCoroutine(
                optionsProviderState, context, 
                dataForm, reloadCounter);
        }
    }
}
