/*
 * Turns a delete-channel request into a no-argument callback. The callback launches a
 * DeleteChannelCoroutine in the given scope and passes along the navigate-back callback that the
 * coroutine will use.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteChannelAction(
  private val scope: CoroutineScope,
  private val context: Context,
  private val channel: UbiChannel,
  private val onNavigateBack: () -> Unit,
  private val promptProviderState: State<UbiPromptProviderState>,
) : () -> Unit {

  /**
   * No dispatcher is given, so unlike the clear-data and map-picker actions, this work runs on the
   * scope's own dispatcher. As in those actions, the Job is dropped by run { }.
   */
  override fun invoke() = scope.launch(
    block = DeleteChannelCoroutine(
      context = context,
      channel = channel,
      onNavigateBack = onNavigateBack,
      promptProviderState = promptProviderState
    )
  ).run { }

}
