/*
 * Wraps task creation as a suspend action that starts the creation coroutine in the given scope
 * and returns without waiting for it to finish.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateTaskAction(
    private val scope: CoroutineScope,
    private val channel: UbiChannel,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val schedulers: List<UbiScheduler>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Launch returns at once and the job it returns is discarded, so callers cannot await the
        // creation; cancelling the scope cancels the creation.
        scope.launch(
            block = CreateTaskCoroutine(
                channel,
                context,
                onNavigate,
                systemConfirmationsProviderState,
                schedulers
            )
        )
    }
}
