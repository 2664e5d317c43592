/*
 * Turns the channel-name action into a plain no-argument function, so a click handler can fire it
 * without a coroutine of its own; the work runs in the scope that was passed in.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ChannelNameLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val channel: UbiChannel,
    private val promptProviderState: State<UbiPromptProviderState>,
) : () -> Unit {
    override fun invoke() {
        // The prompt state is read when the coroutine runs on Dispatchers.IO, not when this object
        // is built.
        scope.launch(Dispatchers.IO) {
            onClickChannelName(
                context,
                channel,
                promptProviderState.value,
            )
        }
    }
}
