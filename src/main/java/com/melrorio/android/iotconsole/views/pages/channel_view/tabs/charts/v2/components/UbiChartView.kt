/*
 * Renders one channel field's chart card: a title row with the field label, its icon and status
 * badges, then either an empty-data placeholder or the line chart canvas, and optionally a
 * min/max/avg row. The caller owns scrollOffset. Slides on the canvas are reported through
 * onScrollOffsetChangeBySlide. Whenever anchorDate changes, a launched effect turns the anchor
 * into a horizontal scroll fraction and reports it through onScrollOffsetChangeByClick. The
 * field's data is looked up in ChartData.feeds by field.key and shared by the canvas and the
 * statistics row.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.hasUnit
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.extensions.datesBetween
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart.CrossHairRelated
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart.UbiChartCanvasLine

import java.util.Date

@Composable
fun UbiChartView(
    chartData: ChartData,
    rules: List<UbiChannelRule>,
    field: UbiChannelField,
    boundary: UbiChartCanvasPainter.Boundary,
    segments: Offset,
    contentWidthFactor: Double = 1.0, // 1.0 by default

    rulesVisible: Boolean = true,
    gridsVisible: Boolean = true,
    statisticsVisible: Boolean = true,
    anchorDate: AnchorDate = AnchorDate.Companion.empty,
    crossHair: UbiChartCanvasPainter.CrossHair = UbiChartCanvasPainter.CrossHair.None,
    crossHairRelated: CrossHairRelated = CrossHairRelated.None,

    scrollOffset: Offset,
    onScrollOffsetChangeByClick: (Offset) -> Unit = {},
    onScrollOffsetChangeBySlide: (Offset) -> Unit = {},
) {
    val context = LocalContext.current

    // Jump to anchor if needed
    LaunchedEffect(anchorDate) {
        // The effect restarts only when anchorDate changes, and it skips scrolling unless both
        // request bounds are present. Only requestBegin is passed on to the offset computation.
        val requestBegin = chartData.feeds.requestBegin ?: return@LaunchedEffect
        val requestEnd = chartData.feeds.requestEnd ?: return@LaunchedEffect

        // chartData.dates.size is the denominator of the scroll fraction, so the anchor position
        // is expressed relative to the full list of chart dates.
        updateScrollOffsetByAnchorDate(
            onScrollOffsetChangeByClick,
            anchorDate,
            requestBegin,
            chartData.dates.size
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val timezone = chartData.timezone
        val feeds = chartData.feeds

        // Title View
        ChartTitleView(field, feeds, chartData, boundary)

        val requestBegin = feeds.requestBegin
        val requestEnd = feeds.requestEnd
        // A field with no entry under its key in feeds.data yields a null pack and falls into the
        // empty branch below.
        val pack = feeds.data[field.key]
        val type = pack?.packType
        val fieldFeeds = pack?.fieldFeeds ?: emptyList()
        // Any missing bound, a missing pack or pack type, or an empty feed list shows the
        // placeholder and leaves the Column early. The canvas and the statistics therefore never
        // render with partial data, and pack is smart-cast to non-null below.
        if (
            requestBegin == null
            || requestEnd == null
            || pack == null
            || type == null
            || fieldFeeds.isEmpty()
        ) {
            // Empty feeds
            UbiEmptyDataView()
            return@Column
        }

        // Chart view
        val fieldRules = rules.filter { it.field == field.key }
        // Only rules whose field matches this field's key reach the canvas. Slide gestures are
        // forwarded through a wrapping lambda, while click-driven offsets come only from the
        // anchor effect above.
        UbiChartCanvasLine(
            pack,
            fieldRules,
            feeds.isTruncated(),
            requestBegin,
            requestEnd,
            timezone,
            contentWidthFactor,
            boundary,
            segments,
            crossHair,
            crossHairRelated,
            gridsVisible,
            statisticsVisible,
            rulesVisible,
            scrollOffset,
            { onScrollOffsetChangeBySlide(it) }
        )

        // Statics View
        if (statisticsVisible) {

            // Value: min, max, avg
            val maxValue = pack.formattedMaxValue(context)
            // Each value is formatted by the pack using the Android context, which the composable
            // captured from LocalContext at the top.
            val minValue = pack.formattedMinValue(context)
            val avgValue = pack.formattedAvgValue(context)

            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.UbiChartView_Min, minValue),
                    style = TextStyle(
                        fontSize = 12.sp
                    )
                )
                // The two equal-weight spacers push min to the left edge and avg to the right
                // edge, leaving max between them.
                Spacer(Modifier.weight(1F))
                Text(
                    stringResource(R.string.UbiChartView_Max, maxValue),
                    style = TextStyle(
                        fontSize = 12.sp
                    )
                )
                Spacer(Modifier.weight(1F))
                Text(
                    stringResource(R.string.UbiChartView_Avg, avgValue),
                    style = TextStyle(
                        fontSize = 12.sp
                    )
                )
            }
        }
    }
}

/**
 * Computes the anchor's position as a fraction of the chart width and returns without calling back
 * when the anchor date is null. datesBetween lists the dates from requestBegin up to the anchor. A
 * single date maps to offset 0 whatever datesCount is. Otherwise the fraction is (count - 1) /
 * datesCount: for example, 5 dates with datesCount 10 gives 4 / 10 = 0.4. The y component is
 * always 0, so only horizontal scroll is driven.
 */
private fun updateScrollOffsetByAnchorDate(
    onScrollOffsetChangeByClick: (Offset) -> Unit,
    anchorDate: AnchorDate,
    requestBegin: Date,
    datesCount: Int,
) {
    val anchor = anchorDate.date ?: return
    val allDates = requestBegin.datesBetween(requestBegin, anchor)
    val count = allDates.size
    if (count == 1) {
        onScrollOffsetChangeByClick(Offset(0F, 0F))
    } else {
        onScrollOffsetChangeByClick(Offset((count - 1).toFloat() / datesCount, 0F))
    }
}

/**
 * Shows up to three small help badges, each of which opens a text explanation. One appears when
 * the feeds were truncated, one when the chart data uses a summary, and one when the boundary is
 * anything other than Auto. Zero to three badges can appear, in that order, left to right.
 */
@Composable
private fun FeaturesView(
    modifier: Modifier,
    feeds: UbiChannelFeeds,
    data: ChartData,
    boundary: UbiChartCanvasPainter.Boundary,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
    ) {
        if (feeds.isTruncated()) {
            UbiHelpButton(
                icon = painterResource(R.drawable.square_resize_down),
                iconColor = colorResource(R.color.melroRioAccentColor),
                title = stringResource(R.string.UbiChartView_Truncated),
                content = HelpButtonContent.Text(stringResource(R.string.UbiChartView_Truncated_Description)),
                size = 25.dp
            )
        }
        if (data.useSummary) {
            UbiHelpButton(
                icon = painterResource(R.drawable.sum),
                iconColor = colorResource(R.color.melroRioBlueColor),
                title = stringResource(R.string.UbiChartView_UseSummary),
                content = HelpButtonContent.Text(stringResource(R.string.UbiChartView_UseSummary_Description)),
                size = 25.dp
            )
        }
        if (boundary != UbiChartCanvasPainter.Boundary.Auto) {
            UbiHelpButton(
                icon = painterResource(R.drawable.arrow_up_and_down_square),
                iconColor = colorResource(R.color.melroRioBlueColor),
                title = stringResource(R.string.UbiChartView_CustomBoundary),
                content = HelpButtonContent.Text(stringResource(R.string.UbiChartView_CustomBoundary_Description)),
                size = 25.dp
            )
        }
    }
}

/**
 * Builds the centered title row, which has the field icon on the left, the label in the middle
 * taking all remaining width, and the feature badges on the right.
 */
@Composable
private fun ChartTitleView(
    field: UbiChannelField,
    feeds: UbiChannelFeeds,
    data: ChartData,
    boundary: UbiChartCanvasPainter.Boundary,
) {
    // When the field has a unit, its label is appended in parentheses with no space, e.g. label
    // "Temperature" and unit "°C" become "Temperature(°C)".
    val fieldLabel = field.run {
        if (hasUnit) {
            "${computedLabel}(${unit.label})"
        } else {
            computedLabel
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon view
            Box(
                modifier = Modifier
                    .size(32.dp, 16.dp)
                    .padding(start = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative, so contentDescription is null and accessibility services
                // skip it. Its 20dp size is set independently of the 32x16dp box that contains it.
                Icon(
                    painter = painterResource(field.icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }

            // Title View
            Text(
                modifier = Modifier.weight(1F),
                text = fieldLabel,
                style = TextStyle(
                    fontSize = 14.sp
                ),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )

            // Title features view
            FeaturesView(
                Modifier.padding(horizontal = 16.dp),
                feeds,
                data,
                boundary
            )
        }
    }
}
