/*
 * Reloads the countdown form through loadDataCountdown, then bumps a Compose state counter to
 * signal that a reload took place.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown

fun countdownReload(
    channel: UbiChannel,
    context: Context,
    scheduler: UbiScheduler,
    dataForm: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>
) {
    loadDataCountdown(channel, context, scheduler, dataForm)
    // This runs after loadDataCountdown returns, so readers of reloadCounter see the change once
    // loading is done; for example, 3 becomes 4, and the state write triggers recomposition of
    // those readers.
    reloadCounter.value = reloadCounter.value + 1
}
