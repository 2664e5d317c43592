/*
 * A suspend wrapper that forwards the port click to onClickPort, so that
 * ScheduleOnClickPortLauncher can run it inside a coroutine.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

internal suspend fun scheduleOnClickPortCoroutine(
    optionsProviderState: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadCounter: MutableState<Int>
) {
    // The arguments keep the same order as this function's parameters, and nothing follows the
    // call.
    onClickPort(
        optionsProviderState, context, 
        dataForm, reloadCounter);
}
