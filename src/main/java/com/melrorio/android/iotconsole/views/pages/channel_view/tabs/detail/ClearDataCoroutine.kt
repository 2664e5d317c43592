/*
 * Runs the clear-data work for one channel as a launchable coroutine body. When run, it takes the
 * current value of each of the three provider State holders. It hands those snapshots, with the
 * context and channel, to onClickClearData.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_otc_provider.UbiOTCProviderState
import com.melrorio.android.iotconsole.components.ubi_period_provider.UbiPeriodProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Implements suspend (CoroutineScope) -> Unit, which stands for suspend CoroutineScope.() -> Unit,
 * so an instance can be passed straight to launch as its block.
 */
internal class ClearDataCoroutine(
  private val context: Context,
  private val channel: UbiChannel,
  private val systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>,
  private val periodProviderState: State<UbiPeriodProviderState>,
  private val otcProviderState: State<UbiOTCProviderState>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // The values are read here, when the coroutine starts, not when the object is built. Provider
    // changes made between creating the action and running it are seen, but changes made while
    // onClickClearData is running are not.
    val systemConfirmationsState = systemConfirmationsProviderState.value
    val periodState = periodProviderState.value
    val otcState = otcProviderState.value
    // onClickClearData receives plain state objects rather than the observable State holders.
    onClickClearData(
      context = context,
      channel = channel,
      systemConfirmationsProviderState = systemConfirmationsState,
      periodProviderState = periodState,
      otcProviderState = otcState,
    )
  }

}
