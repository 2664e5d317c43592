/*
 * Adapts onClickCreate to the coroutine-block shape that launch expects, forwarding the context,
 * navigation callback, confirmations state, schedulers and channel fixed at construction.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope

internal class CreateTaskCoroutine(
    private val channel: UbiChannel,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val schedulers: List<UbiScheduler>
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The argument order differs from the constructor, with the channel passed last.
        onClickCreate(context, onNavigate, systemConfirmationsProviderState, schedulers, channel)
    }
}
