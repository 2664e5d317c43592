package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a coroutine to handle the logic for creating a schedule.
 *
 * @param scope The CoroutineScope to launch the coroutine in.
 */
internal class LaunchCreateEffect(
    private val scope: CoroutineScope,
    private val channel: UbiChannel,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val state: UbiSystemConfirmationsProviderState,
) {
    /**
     * Executes the logic for creating a schedule.
     */
    suspend operator fun invoke() {
        // Returns as soon as the coroutine is launched, without waiting for onClickCreate. The
        // work then belongs to scope, so it keeps running if the caller is cancelled and stops
        // only when scope is.
        scope.launch {
            onClickCreate(
                onNavigate = onNavigate,
                context = context,
                channel = channel,
                state = state,
            )
        }
    }
}
