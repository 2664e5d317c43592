/*
 * Lays out a channel's visible fields as a two-column grid of cells and rounds only the grid's
 * outer corners. GlanceView_ChannelFieldsView works out the row count and feeds FlowRow two cells
 * per row. When the field count is odd, it pads the last row with a blank cell. BuildCell sets
 * each cell's corner shape from its index and the field count, then hands drawing to
 * GlanceView_ChannelFieldCellView.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.getVisibleFields

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlanceView_ChannelFieldsView(channel: UbiChannel) {
    // channel fields
    val fields = channel.getVisibleFields()
    // Rows is the field count halved and rounded up: 5 fields give 3 rows, so the loop below makes
    // 6 cells.
    val rows = if (fields.size % 2 == 0) fields.size / 2 else (fields.size + 1) / 2
    FlowRow(
        modifier = Modifier
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp),
        maxItemsInEachRow = 2,
    ) {
        // One shared weight splits each row equally between its two cells, the blank filler
        // included.
        val weightModifier = Modifier.weight(1f)
        // Pad the grid with empty cells so every row has two columns
        for (i in 0 until 2 * rows) {
            if (i < fields.size) {
                BuildCell(channel, fields, i, fields[i], weightModifier)
            } else {
                BuildCell_Empty(weightModifier)
            }
        }
    }
}

@Composable
fun BuildCell(channel: UbiChannel, fields: List<UbiChannelField>, index: Int, field: UbiChannelField, modifier: Modifier = Modifier) {
    // (0, 1)
    // 2, 3
    // 4, 5
    val cellCount = if (fields.size % 2 == 0) {
        fields.size
    } else {
        fields.size + 1
    }
    val isTopRow = index == 0 || index == 1
    // cellCount rounds the field count up to even, so the last two slots form the bottom row: with
    // 5 fields cellCount is 6 and index 4 counts as bottom-left. With a single row, a cell is both
    // top and bottom, so both of its outer corners round.
    val isBottomRow = if (index == cellCount - 1) {
        true
    } else {
        index == cellCount - 2
    }
    // Even indexes fall in the left column and odd ones in the right, matching maxItemsInEachRow =
    // 2.
    val isLeftColumn = index % 2 == 0
    val isRightColumn = index % 2 == 1
    val cornerRadius = 16.dp
    GlanceView_ChannelFieldCellView(
        modifier = modifier,
        channel = channel,
        field =  field,
        shape = RoundedCornerShape(
            topStart = if (isTopRow && isLeftColumn) cornerRadius else 0.dp,  // Top Round
            topEnd = if (isTopRow && isRightColumn) cornerRadius else 0.dp,  // Top Round
            bottomEnd = if (isBottomRow && isRightColumn) cornerRadius else 0.dp,  // Bottom  Round
            bottomStart = if (isBottomRow && isLeftColumn) cornerRadius else 0.dp  // Bottom Round
        )
    )
}

@Composable
fun BuildCell_Empty(modifier: Modifier = Modifier) {
    // The empty Column only fills its weighted share, so the last real cell keeps half the row
    // width.
    Column(modifier = modifier) {
    }
}
