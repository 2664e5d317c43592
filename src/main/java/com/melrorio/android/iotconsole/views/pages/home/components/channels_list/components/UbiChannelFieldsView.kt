/*
 * Renders the field area of a channel card. Gateway channels get a wrapping row of label and value
 * statistic cells, computed from the channel and the reference channel list. Other channels get
 * either a placeholder when they have no visible fields or a fixed 3x3 grid. UbiChannelFieldsView
 * picks the branch, FieldsView_3x3 always emits nine cells, and BuildFieldCell decides per index
 * whether a cell shows a real field, an empty filler or an ellipsis cell that raises a snackbar.
 * Each cell draws its own 1dp bottom border, and the placeholder and grid share a 144dp height,
 * which is three 48dp rows.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import com.melrorio.android.iotconsole.UbiApp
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * isGateway is checked first, so a gateway with no visible fields still gets the statistics row
 * rather than the empty placeholder.
 */
@Composable
fun UbiChannelFieldsView(
    channel: UbiChannel,
    refChannels: List<UbiChannel>,
) {
    val context = LocalContext.current
    val isGateway = channel.isGateway(context)
    val fields = channel.getVisibleFields()

    if (isGateway) {
        FieldsView_GW1(channel, refChannels)
    } else {
        when (fields.isEmpty()) {
            true -> FieldsView_Empty()
            else -> FieldsView_3x3(channel)
        }
    }
}

/**
 * Each BuildLabelValueCell takes 0.33 of the width, so three fit on a line, and the five or six
 * cells wrap onto two lines.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FieldsView_GW1(
    channel: UbiChannel,
    refChannels: List<UbiChannel>,
) {
    val context = LocalContext.current

    FlowRow(
        horizontalArrangement = Arrangement.Start
    ) {
        // Plan (hidden on custom regions)
        when (UbiServer.current(context).isRegionCustom()) {
            false -> {
                BuildLabelValueCell(
                    label = R.string.Channel_Plan,
                    value = channel.plan.computedLabel(context)
                )
            }
            else -> { /* Nothing */ }
        }

        // Band Frequency
        BuildLabelValueCell(
            label = R.string.Channel_Hub_Frequency,
            value = channel.computedHubBandFrequency
        )

        // Online Entries
        BuildLabelValueCell(
            label = R.string.Channel_Hub_OnlineEntries_Count,
            value = channel.computeHubEntriesOnline(refChannels).toString()
        )

        // Offline Entries
        BuildLabelValueCell(
            label = R.string.Channel_Hub_OfflineEntries_Count,
            value = channel.computeHubEntriesOffline(refChannels).toString()
        )

        // Total Entries
        BuildLabelValueCell(
            label = R.string.Channel_Hub_Entries_Count,
            value = channel.hubEntries.size.toString()
        )

        // Total Capacity
        BuildLabelValueCell(
            label = R.string.Channel_Hub_Capacity,
            value = channel.computedHubCapacity.toString()
        )
    }
}

/**
 * The 144dp height matches the 3x3 grid, so a card has the same height whether it shows fields or
 * this placeholder.
 */
@Composable
fun FieldsView_Empty() {
    val borderColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(144.dp)
            .drawBehind {
                // Draws a 1dp line along the bottom edge in onSurface at 12% alpha, acting as a
                // bottom border.
                val width = size.width
                val height = size.height
                drawLine(
                    color = borderColor,
                    start = Offset(0f, height),
                    end = Offset(width, height),
                    strokeWidth = 1.dp.toPx()
                )
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(id = R.string.Channel_NoFields),
            color = colorResource(id = R.color.melroRioMutedColor),
            style = TextStyle(fontSize = 16.sp)
        )
    }
}

@Composable
fun FieldsView_3x3(channel: UbiChannel) {
    // The visible fields are recomputed here from the channel instead of being passed in by the
    // caller.
    val fields = channel.getVisibleFields()

    val defaultFieldModifier = Modifier
        .height(48.dp)
        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.height(144.dp)
    ) {
        // Exactly nine cells are always emitted, and indices at or past fields.size get a null
        // field. With 4 fields, indices 0 to 3 show fields and 4 to 8 are fillers. With 12 fields,
        // indices 0 to 7 show fields, index 8 becomes the ellipsis cell and fields 9 to 11 are not
        // drawn.
        items(count = 9) { index ->
            when {
                (index + 1) > fields.size -> BuildFieldCell(
                    modifier = defaultFieldModifier,
                    channel = channel,
                    field = null,
                    index = index,
                    total = fields.size,
                )
                
                else -> {
                    // This index is safe because the first branch catches every index at or beyond
                    // fields.size.
                    val field = fields[index]
                    BuildFieldCell(
                        modifier = defaultFieldModifier,
                        channel = channel,
                        field = field,
                        index = index,
                        total = fields.size,
                    )
                }
            }
        }
    }
}

/**
 * Branch order matters here. The overflow check runs before the field check, so when total exceeds
 * nine, the real field passed at index 8 is replaced by the ellipsis. With exactly nine fields,
 * all nine are shown.
 */
@Composable
fun BuildFieldCell(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    field: UbiChannelField?,
    index: Int,
    total: Int,
) {
    val context = LocalContext.current
    // The remembered scope is tied to this cell's composition, so a launched job is cancelled if
    // the cell leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val borderColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

    when {
        total > 9 && index == 8 -> {
            Row(
                modifier = modifier
                    .clickable {
                        // The snackbar request is launched on Dispatchers.IO, and the message
                        // string is read from the context captured at composition.
                        coroutineScope.launch(Dispatchers.IO) {
                            UbiApp.singleton.dialogEventDispatcher.showSnack(
                                context.getString(R.string.Channel_MoreFieldsToShow)
                            )
                        }
                    }
                    .drawBehind {
                        val width = size.width
                        val height = size.height
                        drawLine(
                            color = borderColor,
                            start = Offset(0f, height),
                            end = Offset(width, height),
                            strokeWidth = 1.dp.toPx()
                        )
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ellipsis),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colorResource(id = R.color.melroRioMutedColor)
                )
            }
        }

        // The grid index is passed through to the field view alongside the shared height and
        // background modifier.
        field != null -> {
            UbiChannelFieldView(
                modifier = modifier,
                index = index,
                channel = channel,
                field = field
            )
        }

        else -> {
            // A filler cell keeps the grid's borders intact. The weighted spacer pushes everything
            // to the end, followed by a 4dp gap and then an optional 1dp vertical divider on the
            // right edge.
            Row(
                modifier = modifier
                    .drawBehind {
                        val width = size.width
                        val height = size.height
                        drawLine(
                            color = borderColor,
                            start = Offset(0f, height),
                            end = Offset(width, height),
                            strokeWidth = 1.dp.toPx()
                        )
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.width(4.dp))

                // No divider is drawn in the third column (indices 2, 5 and 8), so the grid has no
                // line along its right edge.
                if (checkNotDivisibleByThreeV2(index)) {
                    Row(
                        modifier = Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(borderColor),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) { Text("") }
                }
            }
        }
    }
}

/**
 * Works on 1-based column position. Index 2 gives 3 % 3 = 0, so it returns false. Index 4 gives 5
 * % 3 = 2, so it returns true.
 */
private fun checkNotDivisibleByThreeV2(index: Int): Boolean {
    return (index + 1) % 3 != 0
}

@Composable
fun BuildLabelValueCell(
    modifier: Modifier = Modifier,
    @StringRes label: Int,
    value: String,
) {
    // The border colour here comes from a color resource, while the grid cells derive theirs from
    // onSurface at 12% alpha.
    val borderColor = colorResource(id = R.color.melroRioBorderColor)

    Column (
        modifier = modifier
            .fillMaxWidth(fraction = 0.33f)
            .height(72.dp)
            .drawBehind {
                val width = size.width
                val height = size.height
                drawLine(
                    color = borderColor,
                    start = Offset(0f, height),
                    end = Offset(width, height),
                    strokeWidth = 1.dp.toPx()
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value is placed above its label and set larger, at 16sp against the label's 12sp.
        Text(
            text = value,
            color = colorResource(id = R.color.melroRioMutedColor),
            style = TextStyle(fontSize = 16.sp)
        )
        Text(
            text = stringResource(id = label),
            color = colorResource(id = R.color.melroRioMutedColor),
            style = TextStyle(fontSize = 12.sp)
        )
    }
}
