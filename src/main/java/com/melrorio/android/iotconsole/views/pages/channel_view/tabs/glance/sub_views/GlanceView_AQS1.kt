/*
 * Renders the glance page for an AQS1 channel. GlanceView_AQS1 picks and orders the visible
 * fields, then hands that one list both to the ranking badge in the top panel and to the
 * two-column grid under the last-entry date. BuildFields lays the list out two per row and pads an
 * odd count with an empty cell. BuildCell rounds only the grid's outer corners, working from the
 * cell index and the list size. BuildTotalRanking computes the rank from the same trimmed list the
 * grid shows, so a field cut by the device limit counts toward neither.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.isVisible
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computeRankForFields
import com.melrorio.android.iotconsole.entities.channel.v2.computedFields
import com.melrorio.android.iotconsole.entities.channel.v2.computedMaxAllowDeviceFields
import com.melrorio.android.iotconsole.entities.channel.v2.formattedLastEntryDate
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_ChannelFieldCellView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_TopPanel

@Composable
fun GlanceView_AQS1(channel: UbiChannel) {
    // Display order of the channel fields
    val order = listOf(
        "field1",
        "field2",
        "field4",
        "field10",
        "field6",
        "field7",
        "field8",
        "field3",
        "field9",
        "field5",
        "field11",
        "field12",
        "field13",
        "field14",
        "field15",
        "field16"
    )

    // The fields follow this list's order, not the channel's. Keys that are missing or hidden are
    // dropped, and take trims from the end. For example, with 12 visible fields and a limit
    // of 8, the last 4 in this order are not shown.
    val fields = order.mapNotNull { key ->
        channel.computedFields.find { it.key == key && it.isVisible }
    }.take(channel.computedMaxAllowDeviceFields)

    // The page scrolls because it may show up to sixteen cells plus the top panel, which can be
    // taller than the screen.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GlanceView_TopPanel(channel) {
            // The ranking badge is passed as the top panel's content lambda, so the panel decides
            // where it sits.
            BuildTotalRanking(channel, fields)
        }
        Text(
            text = stringResource(id = R.string.ChannelGlance_LastEntryDate, channel.formattedLastEntryDate),

            modifier = Modifier.padding(top = 10.dp),

            color = colorResource(id = R.color.melroRioMutedColor),
            style = TextStyle(
                fontSize = 14.sp
            )
        )
        BuildFields(channel, fields)
    }
}

/**
 * Lays the fields out two per row and pads an odd count with an empty cell, so no single cell
 * stretches across a full row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BuildFields(channel: UbiChannel, fields: List<UbiChannelField>) {
    // Rows is the field count divided by two, rounded up. For example, 5 fields give 3 rows, and 0
    // fields give 0 rows, so nothing is drawn.
    val rows = if (fields.size % 2 == 0) {
        fields.size / 2
    } else {
        (fields.size + 1) / 2
    }

    FlowRow(
        modifier = Modifier.padding(top = 10.dp),
        maxItemsInEachRow = 2
    ) {
        // The same weight modifier goes to every cell, placeholder included, so each pair splits
        // the row width equally.
        val modifier = Modifier.weight(1f)
        // The loop runs to an even count. With 5 fields it visits indices 0 to 5, and index 5
        // becomes the placeholder.
        for (index in 0 until rows * 2) {
            if (index < fields.size) {
                val field = fields[index]
                BuildCell(channel, fields, index, field, modifier)
            } else {
                // Empty placeholder keeps the last row two cells wide
                Column(
                    modifier = modifier,
                    horizontalAlignment = Alignment.Start
                ) { }
            }
        }
    }

}

/**
 * Picks the rounded corners of one cell from its index. The index must be the cell's position in
 * fields, the same list BuildFields iterates.
 */
@Composable
fun BuildCell(
    channel: UbiChannel,
    fields: List<UbiChannelField>,
    index: Int,
    field: UbiChannelField,
    modifier: Modifier = Modifier
) {
    // The size is rounded up to even so the last row is found the same way the padded grid is
    // built. With 5 fields this gives 6, so indices 4 and 5 form the last row.
    val totalFields = if (fields.size % 2 != 0) {
        fields.size + 1
    } else {
        fields.size
    }
    // Only the outer corners of the two-column grid are rounded
    val isFirstRow = index == 0 || index == 1
    // With 2 fields, indices 0 and 1 count as both the first and the last row. Index 0 then rounds
    // topStart and bottomStart, and index 1 rounds topEnd and bottomEnd. With 5 fields, index 4
    // rounds only bottomStart, and the placeholder at index 5 stays square.
    val isLastRow = (index == totalFields - 1 || index == totalFields - 2)
    val isLeftColumn = index % 2 == 0
    val isRightColumn = index % 2 == 1
    val corner = 16.dp

    GlanceView_ChannelFieldCellView(
        modifier = modifier,
        channel = channel,
        field = field,
        shape = RoundedCornerShape(
            topStart = if (isFirstRow && isLeftColumn) corner else 0.dp,
            topEnd = if (isFirstRow && isRightColumn) corner else 0.dp,
            bottomEnd = if (isLastRow && isRightColumn) corner else 0.dp,
            bottomStart = if (isLastRow && isLeftColumn) corner else 0.dp
        )
    )
}

/**
 * Draws the rank as a colored ring with its label over the spiral image. rank.color is a color
 * resource id, which ContextCompat resolves with the local context.
 */
@Composable
fun BuildTotalRanking(channel: UbiChannel, fields: List<UbiChannelField>) {
    val context = LocalContext.current

    val rank = channel.computeRankForFields(fields)

    Box(
        modifier = Modifier.size(150.dp),
        contentAlignment = Alignment.Center
    ) {

        Image(
            painter = painterResource(id = R.drawable.glance_aqs1_spiral),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The filled disc is drawn before the ring canvas at the same size. Reversing the two
            // would paint the fill over the ring.
            Canvas(modifier = Modifier.size(110.dp)) {
                drawCircle(color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
            }

            Canvas(modifier = Modifier.size(110.dp)) {
                // The ring uses the rank color at 70% opacity, stroked 6dp wide on the disc's
                // edge.
                drawCircle(
                    color = Color(ContextCompat.getColor(context, rank.color))
                        .copy(
                            alpha = 0.7f
                        ),
                    style = Stroke(
                        width = 6.dp.toPx()
                    )
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label is built with the context, not from a string resource call, because
                // the rank supplies its own text.
                Text(text = rank.label(context), fontSize = 24.sp)
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.Rank_AQS1),
                        color = MaterialTheme.colors.secondary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Default,
                    )
                    // The help button reuses the Rank_AQS1 string as its title and shows the
                    // matching description as its body.
                    UbiHelpButton(
                        size = 20.dp,
                        title = stringResource(R.string.Rank_AQS1),
                        content = HelpButtonContent.Text(
                            stringResource(R.string.Rank_AQS1_Description)
                        )
                    )
                }
            }

        }
    }
}
