package com.melrorio.android.iotconsole.views.pages.channel_view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * Reads selected.value while composing, so changing the selected page recomposes the bar.
 */
class UbiChannelTopNavBarContent(
    private val channel: UbiChannel,
    private val selected: MutableState<Page>,
) {
    @Composable
    operator fun invoke() {
        BuildTopNavBar(channel, selected.value)
    }
}
