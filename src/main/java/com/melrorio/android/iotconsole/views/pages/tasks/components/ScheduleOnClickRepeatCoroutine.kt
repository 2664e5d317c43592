/*
 * A suspend wrapper that routes the repeat click to onClickRepeat for use by
 * ScheduleOnClickRepeatLauncher. It passes the system confirmations provider state rather than an
 * options or prompt provider state.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

internal suspend fun scheduleOnClickRepeatCoroutine(
    context: Context,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadCounter: MutableState<Int>
) {
    // The arguments pass through in the same order as this function's parameters.
    onClickRepeat(
        context, systemConfirmationsProviderState, 
        dataForm, reloadCounter);
}
