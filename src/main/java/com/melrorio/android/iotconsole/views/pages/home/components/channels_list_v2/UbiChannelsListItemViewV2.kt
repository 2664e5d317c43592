/*
 * Shows one channel as a card with three stacked parts: a top row for navigation and long press, a
 * paged fields view, and a bottom row. The field page index and page count live here. The fields
 * view changes them through callbacks, and the bottom row only reads them, so both always show the
 * same page state.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UbiChannelsListItemViewV2(
    channel: UbiChannel,
    refChannels: List<UbiChannel>,
    from: String?,
    onNavigateBack: () -> Unit,
    onNavigateChannel: (ch: UbiChannel) -> Unit,
    onNavigateGateway: (channel: UbiChannel, from: String?) -> Unit,
    onLongPress: () -> Unit
) {
    // Starts at page 0. Because remember has no keys, the value stays the same when a different
    // channel is passed to this same slot.
    var currentFieldsPage by remember { mutableStateOf(0) }
    // Stays 0 until the fields view reports a count, so the first frame of BottomRow sees 0.
    var maxFieldsPageCount by remember { mutableStateOf(0) }

    // Padding comes before clip, so the rounded corners are cut inside the 16dp and 10dp margins.
    Column(
        modifier = Modifier
            .defaultMinSize(minHeight = 120.dp)
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopRow(
            channel = channel,
            from = from,
            onNavigateBack = onNavigateBack,
            onNavigateChannel = onNavigateChannel,
            onNavigateGateway = onNavigateGateway,
            onLongPress = onLongPress
        )
        // Only this view writes both page values. Each write recomposes this item and updates
        // BottomRow.
        UbiChannelFieldsViewV2(
            channel = channel,
            refChannels = refChannels,
            currentFieldsPage = currentFieldsPage,
            onCurrentFieldsPageChange = { currentFieldsPage = it },
            maxFieldsPageCount = maxFieldsPageCount,
            onMaxFieldsPageCountChange = { maxFieldsPageCount = it }
        )
        BottomRow(
            channel = channel,
            currentFieldsPage = currentFieldsPage,
            maxFieldsPageCount = maxFieldsPageCount
        )
    }
}
