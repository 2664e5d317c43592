/*
 * A click callback for the repeat setting that captures a coroutine scope, context, the system
 * confirmations provider state, the form state and the reload counter. Each invoke starts
 * scheduleOnClickRepeatCoroutine in that scope.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScheduleOnClickRepeatLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val dataForm: MutableState<UbiTaskDataFormSchedule>,
    private val reloadCounter: MutableState<Int>
): () -> Unit {
    override fun invoke() {
        // invoke returns immediately, and the coroutine keeps running only while scope stays
        // active, because cancelling scope cancels it.
        scope.launch {
            scheduleOnClickRepeatCoroutine(
                context, systemConfirmationsProviderState, 
                dataForm, reloadCounter);
        }
    }
}
