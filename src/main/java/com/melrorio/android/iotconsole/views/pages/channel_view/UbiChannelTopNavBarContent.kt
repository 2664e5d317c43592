package com.melrorio.android.iotconsole.views.pages.channel_view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * BuildTopNavBar reads selected.value while composing, so changing the selected page recomposes
 * the bar; a tapped page button writes it.
 */
class UbiChannelTopNavBarContent(
    private val channel: UbiChannel,
    private val selected: MutableState<Page>,
) {
    @Composable
    operator fun invoke() {
        BuildTopNavBar(channel, selected)
    }
}
