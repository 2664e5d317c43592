/*
 * Bundles the context, channel, scheduler, back-navigation callback and schedule form state into
 * one suspend callable, so a caller can run goAhead without holding those values itself.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

internal class GoAheadAction(
    private val context: Context,
    private val channel: UbiChannel,
    private val scheduler: UbiScheduler,
    private val onNavigateBack: () -> Unit,
    private val dataFormState: MutableState<UbiTaskDataFormSchedule>
) {
    /**
     * Suspend, so it can only be called from a coroutine; it passes each captured value to goAhead
     * unchanged.
     */
    suspend operator fun invoke() {
        goAhead(
            context,
            channel,
            scheduler,
            onNavigateBack,
            dataFormState
        )
    }
}
