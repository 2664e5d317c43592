/*
 * Draws the field area of a channel card in one of three layouts: a flow of label/value cells for
 * gateway channels, a placeholder when the channel has no visible fields, or a fixed 3×3 grid that
 * pages through the fields. The caller owns the current page and the page count and passes
 * callbacks to change them. FieldsView_3x3 recomputes the count when the visible field list
 * changes, and each grid cell reads the current page to pick its field. Most cells here draw a 1dp
 * bottom divider behind themselves.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computeHubEntriesOffline
import com.melrorio.android.iotconsole.entities.channel.v2.computeHubEntriesOnline
import com.melrorio.android.iotconsole.entities.channel.v2.computedHubBandFrequency
import com.melrorio.android.iotconsole.entities.channel.v2.computedHubCapacity
import com.melrorio.android.iotconsole.entities.channel.v2.getVisibleFields
import com.melrorio.android.iotconsole.entities.channel.v2.isGateway
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components.UbiChannelFieldView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Picks the layout from the channel and forwards the hoisted paging state to the grid. The gateway
 * check comes first, so a gateway channel shows the hub summary even when it has visible fields.
 */
@ExperimentalFoundationApi
@Composable
fun UbiChannelFieldsViewV2(
    channel: UbiChannel,
    refChannels: List<UbiChannel>,
    currentFieldsPage: Int,
    onCurrentFieldsPageChange: (Int) -> Unit,
    maxFieldsPageCount: Int,
    onMaxFieldsPageCountChange: (Int) -> Unit
) {
    val context = LocalContext.current
    val isGateway = channel.isGateway(context)
    val fields = channel.getVisibleFields()

    // In the grid, a page holds 8 fields and the ninth cell is kept for the next-page control.
    // visibleFields keys the page-count effect, while fields supplies the cell contents.
    when {
        isGateway -> FieldsView_GW1(channel, refChannels)

        fields.isEmpty() -> FieldsView_Empty()

        else -> FieldsView_3x3(
            pageMaxItemCount3x3 = 8,
            fields = fields,
            currentFieldsPage = currentFieldsPage,
            maxFieldsPageCount = maxFieldsPageCount,
            visibleFields = channel.getVisibleFields(),
            onCurrentFieldsPageChange = onCurrentFieldsPageChange,
            onMaxFieldsPageCountChange = onMaxFieldsPageCountChange,
            channel = channel
        )
    }
}

/**
 * True for grid indices 0, 1, 3, 4, 6 and 7, and false for 2, 5 and 8, the last column. For
 * example, index 5 gives (5 + 1) % 3 = 0, so the result is false.
 */
private fun checkNotDivisibleByThreeV2(index: Int): Boolean {
    return (index + 1) % 3 != 0
}

/**
 * Lays out nine cells of 50dp in three fixed columns, giving three rows that fill the 150dp grid.
 * A side effect keeps the reported page count in step with the field list.
 */
@ExperimentalFoundationApi
@Composable
private fun FieldsView_3x3(
    pageMaxItemCount3x3: Int,
    fields: List<UbiChannelField>,
    currentFieldsPage: Int,
    maxFieldsPageCount: Int,
    visibleFields: List<UbiChannelField>,
    onCurrentFieldsPageChange: (Int) -> Unit,
    onMaxFieldsPageCountChange: (Int) -> Unit,
    channel: UbiChannel
) {
    // Runs on first composition and whenever visibleFields changes. It does not rerun on a page
    // change, so currentFieldsPage is the value captured when the effect started.
    LaunchedEffect(visibleFields) {
        val newPageCount: Int
        // One field more than a page holds still fits, since no next-page cell is needed then
        if (visibleFields.size == pageMaxItemCount3x3 + 1) {
            onMaxFieldsPageCountChange.invoke(1)
            newPageCount = 1
        }
        else {
            // Rounds up: 8 fields give 1 page, 16 give 2, and 17 give ceil(17 / 8) = 3. An empty
            // list would give 0, but UbiChannelFieldsViewV2 sends that case to FieldsView_Empty
            // instead.
            onMaxFieldsPageCountChange.invoke(Math.ceil(visibleFields.size.toDouble() / pageMaxItemCount3x3.toDouble()).toInt())
            newPageCount = Math.ceil(visibleFields.size.toDouble() / pageMaxItemCount3x3.toDouble()).toInt()
        }
        // If the list shrinks below the current page, the view returns to the first page. For
        // example, being on page 2 of 3 when the fields drop to 10 makes 2 pages, so the page
        // resets to 0.
        if (currentFieldsPage >= newPageCount) {
            onCurrentFieldsPageChange.invoke(0)
        }
    }
    val rootModifier = Modifier
        .height(50.dp)
        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .height(150.dp)
    ) {
        // Always nine cells, whatever the field count. Cells past the end of the list render as
        // blank placeholders, so the grid keeps its shape.
        items(9) { index ->
            BuildFieldCell_3x3(
                pageMaxItemCount3x3 = pageMaxItemCount3x3,
                fields = fields,
                currentFieldsPage = currentFieldsPage,
                maxFieldsPageCount = maxFieldsPageCount,
                onCurrentFieldsPageChange = onCurrentFieldsPageChange,
                modifier = rootModifier,
                channel = channel,
                index = index
            )
        }
    }
}

/**
 * Renders one of three things for a grid slot: the next-page control, a field view, or an empty
 * placeholder with dividers.
 */
@ExperimentalFoundationApi
@Composable
private fun BuildFieldCell_3x3(
    pageMaxItemCount3x3: Int,
    fields: List<UbiChannelField>,
    currentFieldsPage: Int,
    maxFieldsPageCount: Int,
    onCurrentFieldsPageChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    index: Int
) {
    val coroutineScope = rememberCoroutineScope()
    val horizontalDividerColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
    // Maps the slot to a position in the whole list. For example, page 1, index 3 gives 3 + 8 × 1
    // = 11.
    val relIndex = index + pageMaxItemCount3x3 * currentFieldsPage
    // Returns null past the end of the list, which is how the last, partly filled page gets blank
    // cells.
    val field = fields.getOrNull(relIndex)
    val interactionSource = remember { MutableInteractionSource() }
    // The last cell of a page turns to the next page when there is more than one
    if ((index % (pageMaxItemCount3x3 + 1) == pageMaxItemCount3x3) && maxFieldsPageCount > 1) {
        // Since index only runs 0 to 8, the modulo test matches just index 8. With a single page,
        // including the 9-field case, that slot falls through and shows field 8. On earlier pages
        // of a multi-page list, relIndex 8 belongs to the next page, so the chevron hides nothing.
        Row(
            modifier = modifier
                .clickable(
                    indication = null,
                    interactionSource = interactionSource,
                    onClick = {
                        coroutineScope.launch(Dispatchers.IO) {
                            // Wraps around after the last page. For example, page 2 of 3 gives (2
                            // + 1) % 3 = 0.
                            val nextFieldsPage = (currentFieldsPage + 1) % maxFieldsPageCount
                            onCurrentFieldsPageChange.invoke(nextFieldsPage)
                        }
                    }
                )
                .drawBehind {
                    val strokeWidth = 1.dp.toPx()
                    // The pair puts y at the cell's full height, so the line runs along the bottom
                    // edge from x = 0 to the full width.
                    val horizontal = 0f to size.height
                    drawLine(
                        color = horizontalDividerColor,
                        start = Offset(x = horizontal.first, y = horizontal.second),
                        end = Offset(x = size.width, y = horizontal.second),
                        strokeWidth = strokeWidth
                    )
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.chevron_right_2),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colorResource(R.color.melroRioBlueColor)
            )
        }
    }
    else if (field != null) {
        // The field view receives the slot index, not relIndex.
        UbiChannelFieldView(modifier, index, channel, field)
    }
    else {
        // The placeholder draws the same bottom line as the other cells, so an empty slot still
        // carries the grid rules.
        Row(
            modifier = modifier
                .drawBehind {
                    val strokeWidth = 1.dp.toPx()
                    val horizontal = 0f to size.height
                    drawLine(
                        color = horizontalDividerColor,
                        start = Offset(x = horizontal.first, y = horizontal.second),
                        end = Offset(x = size.width, y = horizontal.second),
                        strokeWidth = strokeWidth
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted spacer takes up all free width, pushing the 4dp gap and the 1dp divider
            // to the cell's right edge.
            Spacer(modifier = Modifier.weight(1f))
            Spacer(modifier = Modifier.width(4.dp))
            // The vertical divider is left out in the last column, so the right edge of the grid
            // stays open.
            if (checkNotDivisibleByThreeV2(index)) {
                Row(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(horizontalDividerColor),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("")
                }
            }
        }
    }
}

/**
 * Shows hub details for a gateway channel as one-third-width label/value cells that wrap three per
 * row. The plan cell appears only outside a custom region, so there are six or five cells.
 */
@OptIn(ExperimentalLayoutApi::class)
@ExperimentalFoundationApi
@Composable
fun FieldsView_GW1(
    channel: UbiChannel,
    refChannels: List<UbiChannel>
) {
    val context = LocalContext.current
    FlowRow(
        horizontalArrangement = Arrangement.Start
    ) {
        // The current server's region decides this, not the channel.
        val showsPlan = context
            .let { UbiServer.current(context) }
            .isRegionCustom()
            .not()
        if (showsPlan) {
            BuildLabelValueCell(
                label = R.string.Channel_Plan,
                value = channel.plan.computedLabel(context)
            )
        }
        BuildLabelValueCell(
            label = R.string.Channel_Hub_Frequency,
            value = channel.computedHubBandFrequency
        )
        // Online and offline counts come from comparing the hub's entries against refChannels. The
        // total in the next cell is simply the size of hubEntries.
        BuildLabelValueCell(
            label = R.string.Channel_Hub_OnlineEntries_Count,
            value = channel.computeHubEntriesOnline(refChannels).toString()
        )
        BuildLabelValueCell(
            label = R.string.Channel_Hub_OfflineEntries_Count,
            value = channel.computeHubEntriesOffline(refChannels).toString()
        )
        BuildLabelValueCell(
            label = R.string.Channel_Hub_Entries_Count,
            value = channel.hubEntries.size.toString()
        )
        BuildLabelValueCell(
            label = R.string.Channel_Hub_Capacity,
            value = channel.computedHubCapacity.toString()
        )
    }
}

/**
 * Fills the space of the field grid with a full-width row carrying a bottom divider and a centred,
 * muted "no fields" message.
 */
@Composable
fun FieldsView_Empty() {
    val horizontalDividerColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
    val modifier = Modifier
        .fillMaxWidth()
        .height(144.dp)
    Row(
        modifier = modifier
            .drawBehind {
                val strokeWidth = 1.dp.toPx()
                val horizontal = 0f to size.height
                drawLine(
                    color = horizontalDividerColor,
                    start = Offset(x = horizontal.first, y = horizontal.second),
                    end = Offset(x = size.width, y = horizontal.second),
                    strokeWidth = strokeWidth
                )
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.Channel_NoFields),
            color = colorResource(R.color.melroRioMutedColor),
            style = TextStyle(fontSize = 16.sp)
        )
    }
}

/**
 * Shows a value in 16sp above its label in 12sp, inside a 72dp-tall cell with a bottom border. The
 * 0.33 width fraction lets three cells share a row in FieldsView_GW1. label is a string resource
 * id resolved here.
 */
@Composable
fun BuildLabelValueCell(
    modifier: Modifier = Modifier,
    label: Int,
    value: String
) {
    val borderColor = colorResource(R.color.melroRioBorderColor)
    Column(
        modifier = modifier
            .fillMaxWidth(0.33f)
            .height(72.dp)
            .drawBehind {
                val strokeWidth = 1.dp.toPx()
                drawLine(
                    color = borderColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = strokeWidth
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = colorResource(R.color.melroRioMutedColor),
            style = TextStyle(fontSize = 16.sp)
        )
        Text(
            text = stringResource(label),
            color = colorResource(R.color.melroRioMutedColor),
            style = TextStyle(fontSize = 12.sp)
        )
    }
}
