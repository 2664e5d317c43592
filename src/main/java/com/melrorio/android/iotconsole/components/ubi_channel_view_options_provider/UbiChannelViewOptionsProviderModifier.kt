/*
 * Shows the options panel in a dialog while the provider state is presented, passing it the
 * current title and channel. The panel's callbacks become Result values emitted on the state's
 * result flow.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@Composable
fun UbiChannelViewOptionsProviderModifier(
  providerState: UbiChannelViewOptionsProviderState
) {
  // Emitting may suspend, so each callback launches in this composition-bound scope.
  val scope = rememberCoroutineScope()
  // Before the flow emits, false keeps the dialog hidden.
  val isPresented by providerState.isPresented.collectAsState(initial = false)
  val title by providerState.title.collectAsState()
  val channel by providerState.channel.collectAsState()

  if (isPresented) {
    // Outside taps and back presses are ignored, so only the panel's own buttons end it.
    Dialog(onDismissRequest = { }, content = {
      UbiChannelViewOptionsProviderPanel(
          onClickDismiss = { scope.launch { providerState.result.emit(UbiChannelViewOptionsProviderState.Result.Cancel) } },
          title = title,
          channel = channel,
          onSubmit = {
            scope.launch { providerState.result.emit(UbiChannelViewOptionsProviderState.Result.Submit(it)) }
          }
      )
    })
  }
}
