/*
 * Bundles the five inputs of goAheadLoop into one object, so whoever holds it can trigger the loop
 * step later with a single call.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

internal class GoAheadLoopAction(
    private val context: Context,
    private val channel: UbiChannel,
    private val scheduler: UbiScheduler,
    private val onNavigateBack: () -> Unit,
    private val dataForm: MutableState<UbiTaskDataFormLoop>
) {
    /**
     * Suspends until goAheadLoop returns, so it must be called from a coroutine; the same
     * MutableState object is handed on, so any change goAheadLoop makes to it is seen by this
     * screen.
     */
    suspend operator fun invoke() {
        goAheadLoop(
            context = context,
            channel = channel,
            scheduler = scheduler,
            onNavigateBack = onNavigateBack,
            dataForm = dataForm
        )
    }
}
