/*
 * Suspending step that takes the countdown form for a given channel and scheduler onward by
 * passing everything, including the onNavigateBack callback, to goAheadCountdown.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown

suspend fun countdownGoAhead(
    context: Context,
    channel: UbiChannel,
    scheduler: UbiScheduler,
    onNavigateBack: () -> Unit,
    dataForm: MutableState<UbiTaskDataFormCountdown>
) {
    // The parameters are in the same order goAheadCountdown takes, so nothing is reshaped before
    // the call.
    goAheadCountdown(context, channel, scheduler, onNavigateBack, dataForm)
}
