/*
 * Renders one channel as a full-width column of a top row, a divider, the channel's fields and a
 * bottom row. It holds no state of its own: every navigation and long-press callback goes to
 * TopRow, and refChannels goes only to the fields view.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

@Composable
fun UbiChannelsListItemView(
    channel: UbiChannel,
    refChannels: List<UbiChannel>,
    from: String?,
    onNavigateBack: () -> Unit,
    onNavigateChannel: (UbiChannel) -> Unit,
    onNavigateGateway: (UbiChannel, String?) -> Unit,
    onLongPress: () -> Unit,
) {
    // Because clip comes after padding, the rounded corners apply to the inner area, not the 8dp
    // outer margin. Every item is at least 120dp tall, even when it has few fields.
    Column(
        modifier = Modifier
            .defaultMinSize(minHeight = 120.dp)
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The children stack top-down in call order.
        TopRow(channel, from, onNavigateBack, onNavigateChannel, onNavigateGateway, onLongPress)

        Divider()

        //Fields
        UbiChannelFieldsView(channel, refChannels)

        //Bottom row
        BottomRow(channel)
    }
}
