/*
 * A suspend wrapper that lets the duration click handler onClickDuration run inside a coroutine
 * started by ScheduleOnClickDurationLauncher.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

internal suspend fun scheduleOnClickDurationCoroutine(
    context: Context,
    promptProviderState: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadCounter: MutableState<Int>
) {
    // onClickDuration takes context last, which differs from this function's parameter order, so
    // the positions here must be kept matched by hand.
    onClickDuration(promptProviderState, dataForm, reloadCounter, context);
}
