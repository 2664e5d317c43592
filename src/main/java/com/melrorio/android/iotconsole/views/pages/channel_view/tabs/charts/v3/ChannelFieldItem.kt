package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.lowerValue
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.upperValue
import kotlin.math.roundToInt

/**
 * Draws one card per channel field in a lazy list. Every index shares the same scroll state,
 * cross-hair, locator cursor and scroll offset, so all field charts scroll and track together.
 */
internal class ChannelFieldItem(
    private val channelFields: List<UbiChannelField>,
    private val chartData: MutableState<ChartData?>,
    private val context: Context,
    private val rules: MutableState<List<UbiChannelRule>>,
    private val spacing: Offset,
    private val canvasWidth: MutableState<Float>,
    private val canvasWidthY: MutableState<Float>,
    private val scrollState: ScrollState,
    private val state: State<UbiChannelChartsViewV3State>,
    private val crossHair: MutableState<UbiChartCanvasPainter.CrossHair>,
    private val locatorCursor: MutableState<Offset>,
    private val scrollOffset: MutableState<Offset>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within channelFields, or this throws IndexOutOfBoundsException.
        val field = channelFields[index]
        Box(
            modifier = Modifier
                .padding(16.dp)
                .background(
                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    shape = RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Without chart data the card keeps its padding and background but shows nothing
            // inside.
            chartData.value?.let { data ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val timezone = data.timezone
                    val feeds = data.feeds
                    val boundary = getBoundary(field)
                    val contentWidthFactor = contentWidthFactor(data)
                    val segments = segments(data)

                    ChartTitleView(
                        field = field,
                        feeds = feeds,
                        chartData = data,
                        boundary = boundary
                    )
                    // Chart view
                    feeds.run {
                        // Copying these into locals lets the null check below smart-cast them for
                        // the chart box.
                        val requestBegin = requestBegin
                        val requestEnd = requestEnd

                        val pack = feeds.data[field.key]
                        val type = pack?.packType
                        val fieldFeeds = pack?.fieldFeeds ?: emptyList()

                        // Any missing piece, including an empty feed list, shows the empty
                        // placeholder instead of a chart.
                        if (requestBegin == null || requestEnd == null || pack == null || type == null || fieldFeeds.isEmpty()) {
                            UbiEmptyDataView()
                        } else {
                            // This shadows the shared rules state with only the rules whose field
                            // matches this card's key.
                            val rules = rules.value.filter { it.field == field.key }
                            val upper = upperValue(boundary, pack)
                            val lower = lowerValue(boundary, pack)
                            // pack is non-null in this branch, so this is the full feed list with
                            // each value converted for this field.
                            val converted = pack.fieldFeeds.map { it.convertByField(field) }

                            // chart of this field
                            Column(
                                modifier = Modifier
                                    .padding(horizontal = 2.dp)
                                    .fillMaxSize(),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                BoxWithConstraints(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // The field's chart box: the scrolling data canvas with
                                    // the Y axis canvas laid over it.
                                    UbiChannelChartsBoxContent(
                                        spacing = spacing,
                                        contentWidthFactor = contentWidthFactor,
                                        canvasWidth = canvasWidth,
                                        canvasWidthY = canvasWidthY,
                                        scrollState = scrollState,
                                        context = context,
                                        fieldRules = rules,
                                        field = field,
                                        requestBegin = requestBegin,
                                        requestEnd = requestEnd,
                                        upperValue = upper,
                                        lowerValue = lower,
                                        chartData = data,
                                        feeds = feeds,
                                        fieldFeedsConverted = converted,
                                        fieldPack = pack,
                                        timezone = timezone,
                                        segments = segments,
                                        state = state,
                                        crossHair = crossHair,
                                        locatorCursor = locatorCursor,
                                        scrollOffset = scrollOffset,
                                    )(this)
                                }
                            }

                            // Statistics come pre-formatted from the pack and appear only while
                            // the statistic toggle is on.
                            if (state.value.misc.value.statisticVisible) {
                                val max = pack.formattedMaxValue(context)
                                val min = pack.formattedMinValue(context)
                                val avg = pack.formattedAvgValue(context)

                                Row(
                                    modifier = Modifier
                                        .padding(horizontal = 16.dp)
                                        .padding(bottom = 8.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // min, max, avg
                                    Text(
                                        text = stringResource(R.string.UbiChartView_Min, min),
                                        style = TextStyle(fontSize = 12.sp)
                                    )
                                    // The equal-weight spacers pin min to the start and avg to the
                                    // end, with max halfway between.
                                    Spacer(modifier = Modifier.weight(1f))
                                    Text(
                                        text = stringResource(R.string.UbiChartView_Max, max),
                                        style = TextStyle(fontSize = 12.sp)
                                    )
                                    Spacer(modifier = Modifier.weight(1f))
                                    Text(
                                        text = stringResource(R.string.UbiChartView_Avg, avg),
                                        style = TextStyle(fontSize = 12.sp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
