/*
 * Despite its name, this reload helper is an ordinary non-suspending function. It runs loadData on
 * the caller's thread and then changes reloadCounter, so that readers of that state see a new
 * value.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

// Loads the schedule form data, then bumps the reload counter.
internal fun scheduleReloadCoroutine(
    channel: UbiChannel,
    context: Context,
    scheduler: UbiScheduler,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadCounter: MutableState<Int>
) {
    // This runs first, so the counter changes only after loadData returns. If loadData throws, the
    // counter keeps its old value.
    loadData(channel, context, scheduler, dataForm);
    // Writing a new Int to the MutableState is a Compose state change that readers observe. At
    // Int.MAX_VALUE the increment wraps to Int.MIN_VALUE, which still differs from the old value.
    reloadCounter.value ++;
}
