/*
 * Starts the create flow in the background. Invoking it launches a coroutine on the stored scope
 * that calls onClickCreate with the context, navigation callback, confirmations state, scheduler
 * list and channel captured at construction.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateClickLauncher(
    private val scope: CoroutineScope,
    private val channel: UbiChannel,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val schedulers: List<UbiScheduler>,
) {
    /**
     * Although marked suspend, it does not wait for the flow. launch returns at once, so
     * onClickCreate runs as a child of scope, and its cancellation and failures follow that scope
     * rather than the caller.
     */
    suspend operator fun invoke() {
        scope.launch {
            onClickCreate(
                context,
                onNavigate,
                systemConfirmationsProviderState,
                schedulers,
                channel
            )
        }
    }

}
