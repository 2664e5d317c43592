package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.allGateways
import com.melrorio.android.iotconsole.extensions.ViewData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun getParentGatewaysState(
  state: MutableState<ViewData<List<UbiChannel>>>
): ViewData<List<UbiChannel>> {
  return state.value
}

private fun setParentGatewaysState(
  state: MutableState<ViewData<List<UbiChannel>>>,
  data: ViewData<List<UbiChannel>>
): Unit {
  state.value = data
}

// Publishes the gateways that list the channel (or the given parent) among their hub entries.
private suspend fun loadParentGateways(
  channel: UbiChannel,
  context: Context,
  state: MutableState<ViewData<List<UbiChannel>>>,
  parent: UbiChannel? = null
) {
  val newState = try {
    val result = withContext(Dispatchers.IO) { UbiChannel.allGateways(context) }
    // When a parent is given, gateways are matched on its id, and the channel's own id is ignored.
    val channelId = (parent ?: channel).channelId
    val gateways = result.filter { gateway ->
      gateway.hubEntries.any { it.channelId == channelId }
    }
    ViewData.Ready(gateways)
  } catch (e: Exception) {
    // Any failure becomes an Error. A null message is published as an empty string.
    ViewData.Error(e.localizedMessage.orEmpty())
  }
  // The state is written once for either outcome, back on the caller's dispatcher.
  setParentGatewaysState(state, newState)
}
