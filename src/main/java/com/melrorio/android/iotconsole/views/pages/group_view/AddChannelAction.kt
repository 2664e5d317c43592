/*
 * Hands the group view's channel state to addChannel and reads the channel list and provider state
 * at call time. addChannel gets both the state holder and a separate working list.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.group.UbiGroup

import kotlinx.coroutines.CoroutineScope

fun addChannelAction(
    scope: CoroutineScope,
    group: UbiGroup,
    channels: MutableState<List<UbiChannel>?>,
    channelsProviderState: State<UbiChannelsProviderState>,
    context: Context
) {
    // A null channel list becomes a new empty mutable list. Otherwise toMutableList gives
    // addChannel its own copy, so edits to that copy leave channels.value untouched.
    addChannel(
        context,
        channels,
        scope,
        group,
        channels.value?.toMutableList() ?: mutableListOf(),
        channelsProviderState.value,
    )
}
