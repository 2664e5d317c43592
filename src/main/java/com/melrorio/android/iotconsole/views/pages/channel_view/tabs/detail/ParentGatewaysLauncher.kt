/*
 * Builds the click handler for a channel's parent gateways. It checks the loaded gateway list,
 * then launches onClickParentGateways in the given scope. The call gets the candidates, the
 * channel's id, both navigation callbacks and the current confirmations state. A click does
 * nothing while the list is not Ready or is empty.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.extensions.ViewData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ParentGatewaysLauncher(
    private val scope: CoroutineScope,
    private val parentGateways: MutableState<ViewData<List<UbiChannel>>>,
    private val context: Context,
    private val channel: UbiChannel,
    private val onNavigateBack: () -> Unit,
    private val onNavigateGateway: (UbiChannel, String) -> Unit,
    private val systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>,
) : () -> Unit {
    override fun invoke() {

        // The value is read once, so the type check and the data access below use the same
        // snapshot.
        val it = parentGateways.value

        // Nothing to show until the gateways have loaded
        if (it !is ViewData.Ready) {
            return
        }

        val candidates = it.data

        if (candidates.isEmpty()) {
            return
        }

        // The confirmations state is read inside the coroutine, so its value is taken when the
        // coroutine runs.
        scope.launch {
            onClickParentGateways(
                context,
                candidates,
                channel.channelId,
                onNavigateBack,
                onNavigateGateway,
                systemConfirmationsProviderState.value,
            )
        }
    }
}
