/*
 * Coroutine body for channel deletion. When it runs, it reads the prompt provider's current state
 * once. It passes that state, the context, the channel and the navigate-back callback to
 * onClickDeleteChannel.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope

internal class DeleteChannelCoroutine(
  private val context: Context,
  private val channel: UbiChannel,
  private val onNavigateBack: () -> Unit,
  private val promptProviderState: State<UbiPromptProviderState>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // This is a snapshot taken at run time, so onClickDeleteChannel gets a plain state object
    // rather than the observable holder.
    val promptState = promptProviderState.value
    onClickDeleteChannel(
      context = context,
      channel = channel,
      promptProviderState = promptState,
      onNavigateBack = onNavigateBack,
    )
  }

}
