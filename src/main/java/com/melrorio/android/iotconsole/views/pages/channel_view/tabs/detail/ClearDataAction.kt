/*
 * Turns a clear-data request into a no-argument callback. Invoking it starts a ClearDataCoroutine
 * on the IO dispatcher inside the given scope and returns at once. The constructor arguments are
 * forwarded unchanged, so the provider State holders are only read later, when the coroutine runs.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_otc_provider.UbiOTCProviderState
import com.melrorio.android.iotconsole.components.ubi_period_provider.UbiPeriodProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ClearDataAction(
  private val scope: CoroutineScope,
  private val context: Context,
  private val channel: UbiChannel,
  private val systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>,
  private val periodProviderState: State<UbiPeriodProviderState>,
  private val otcProviderState: State<UbiOTCProviderState>,
) : () -> Unit {

  /**
   * launch returns a Job, and run { } discards it so invoke yields Unit as () -> Unit requires.
   * Cancelling the work is therefore left to the owning scope.
   */
  override fun invoke() = scope.launch(
    context = Dispatchers.IO,
    block = ClearDataCoroutine(
      context = context,
      channel = channel,
      systemConfirmationsProviderState = systemConfirmationsProviderState,
      periodProviderState = periodProviderState,
      otcProviderState = otcProviderState,
    )
  ).run { }

}
