/*
 * Forwards a batch panel row click to onClickAction, passing the row index as position along with
 * the channel and the options provider state; it suspends, so it must run inside a coroutine.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

suspend fun UbiBatchControlProviderPanelRowItemClickAction(
    index: Int,
    channel: UbiChannel,
    optionsProviderState: UbiOptionsProviderState,
    context: Context,
    errorMessage: MutableState<String>
) {
    onClickAction(
        context = context,
        errorMessage = errorMessage,
        position = index,
        channel = channel,
        optionsProviderState = optionsProviderState
    )
}
