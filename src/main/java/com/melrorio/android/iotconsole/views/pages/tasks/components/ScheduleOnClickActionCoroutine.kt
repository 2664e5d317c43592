/*
 * Wraps onClickAction in a suspend function so that a launcher can run the schedule form's action
 * handler inside a coroutine.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

internal suspend fun scheduleOnClickActionCoroutine(
    optionsProviderState: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadCounter: MutableState<Int>
) {
    // The arguments pass straight through in the same order, and nothing runs after this call
    // returns.
    onClickAction(
        optionsProviderState, context, 
        dataForm, reloadCounter);
}
