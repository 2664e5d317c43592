/*
 * Turns a location request into a no-argument callback that launches work on the IO dispatcher in
 * the given scope. That work builds a LocationClick for the channel and calls it straight away.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.UbiMapPickerProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OpenMapPickerAction(
  private val scope: CoroutineScope,
  private val context: Context,
  private val channel: UbiChannel,
  private val mapPickerProviderState: State<UbiMapPickerProviderState>,
) : () -> Unit {

  override fun invoke() = scope.launch(
    context = Dispatchers.IO,
    block = {
      LocationClick(
        context = context,
        channel = channel,
        mapPickerProviderState = mapPickerProviderState,
      )()
    }
  ).run { }

}
