/*
 * Renders one card of a lazy chart list for a single channel field: a title, a horizontally
 * scrolling chart with its x axis, and optional min, max and average labels. One ChannelFieldItem
 * object holds state shared by every card it renders, and its invoke is called for each list item
 * with an index into channelFields. Press and long-press drag handlers write the touch point into
 * scrollOffset and locatorCursor and set the cross-hair kind. A LaunchedEffect clamps the stored
 * point into locatorCursor when the canvas size or width factor changes. The Canvas draw block
 * turns locatorCursor into a fraction of its own width and hands it to a new ChartCanvasDrawer on
 * each draw.
 */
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
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableStateOf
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
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.lowerValue
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.upperValue
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.Misc
import kotlin.math.roundToInt

/**
 * Every MutableState passed in is read or written by each card this object renders, so a press in
 * one card's chart moves the cursor state that every other card's canvas also reads. canvasWidth
 * and canvasWidthY are only read here; the chart widths and the cursor clamp bounds are derived
 * from them.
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
        // An index outside channelFields throws IndexOutOfBoundsException, so the list's item
        // count must match channelFields.size.
        val field = channelFields[index]
        // Padding comes before background in the modifier chain, so the 16 dp sits outside the
        // rounded background and neighbouring cards are separated by bare gaps.
        Box(
            modifier = Modifier
                .padding(16.dp)
                .background(
                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    shape = RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // While chartData is null, the card shows only its padded, rounded background with
            // nothing inside.
            chartData.value?.let { data ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val timezone = data.timezone
                    val feeds = data.feeds
                    // Boundary, width factor and segment count are computed once per composition
                    // and shared by the title, the axis and the drawer, so all three work from the
                    // same values.
                    val boundary = getBoundary(field)
                    val contentWidthFactor = contentWidthFactor(data)
                    val segments = segments(data)

                    // The title is composed before the data check below, so it shows even when
                    // this field has no feeds.
                    ChartTitleView(
                        field = field,
                        feeds = feeds,
                        chartData = data,
                        boundary = boundary
                    )
                    // Chart view
                    feeds.run {
                        // Local copies of feeds' request bounds let the null check below
                        // smart-cast them to non-null for XAxisView and ChartCanvasDrawer.
                        val requestBegin = requestBegin
                        val requestEnd = requestEnd

                        // A field with no entry in feeds.data gives a null pack and falls through
                        // to the empty view.
                        val pack = feeds.data[field.key]
                        val type = pack?.packType
                        val fieldFeeds = pack?.fieldFeeds ?: emptyList()

                        // A missing request bound, pack or pack type, or a pack with no feeds,
                        // shows the empty-data view instead of an axis and chart. The statistics
                        // row sits in the else branch, so it is skipped too.
                        if (requestBegin == null || requestEnd == null || pack == null || type == null || fieldFeeds.isEmpty()) {
                            UbiEmptyDataView()
                        } else {
                            // This shadows the rules state. Only rules whose field matches this
                            // field's key reach the drawer, and no match passes an empty list.
                            val rules = rules.value.filter { it.field == field.key }
                            val upper = upperValue(boundary, pack)
                            val lower = lowerValue(boundary, pack)
                            // Each feed is converted with this field before drawing; the drawer
                            // receives both the converted list and the raw pack.
                            val converted = pack.fieldFeeds.map { it.convertByField(field) }

                            // chart of this field
                            Column(
                                modifier = Modifier
                                    .padding(horizontal = 2.dp)
                                    .fillMaxSize(),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // A lazy list item has no height to fill: the chart is 500 px tall.
                                BoxWithConstraints(
                                    modifier = Modifier.fillMaxWidth().height(toDp(500)),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Full scrollable content width in pixels; for example,
                                    // canvasWidth 1000 and a factor of 2.5 give 2500.
                                    val canvasWidthV =
                                        canvasWidth.value * contentWidthFactor.toFloat()
                                    // Pixel height of the 500 px box, used as the upper bound when
                                    // clamping the cursor's y.
                                    val canvasHeightV = constraints.maxHeight.toFloat()

                                    // A factor of 2.5 gives 250. The value keys the effect and
                                    // both gesture detectors, so they restart when the width
                                    // factor changes.
                                    val numberClicks =
                                        (100 * contentWidthFactor).roundToInt()
                                    // The density scope is needed to turn numberClicks dp into
                                    // pixels for the effect key.
                                    with(LocalDensity.current) {
                                        // The effect reruns only when a key changes, not on each
                                        // press. The clamp below therefore applies to whatever
                                        // point scrollOffset holds at that moment, while live
                                        // presses and drags write locatorCursor directly.
                                        LaunchedEffect(
                                            canvasWidth.value,
                                            canvasWidthY.value,
                                            numberClicks.dp.toPx(),
                                            canvasHeightV
                                        ) {
                                            // The last press or drag point (Offset.Zero once a
                                            // drag ends) sets the cursor again.
                                            scrollOffset.value?.let { pointOffset ->

                                                val scrollLeft =
                                                    scrollState.value.toFloat() / canvasWidth.value
                                                // Press and drag positions are detected inside the
                                                // horizontal scroll, so x is already a position on
                                                // the full scrollable canvas.
                                                var x = pointOffset.x
                                                val y = pointOffset.y

                                                // x is clamped here for locatorCursor below; the
                                                // cross-hair itself carries no position.
                                                crossHair.value?.let {
                                                    var end = 0f
                                                    var start = 0f

                                                    // scrollLeft is the scroll position as a share of
                                                    // canvasWidth: a 50 px scroll on a 1000 px canvas
                                                    // gives 0.05, which pins x to 0. With canvasWidth 0
                                                    // the quotient is NaN or infinite, never below 0.1,
                                                    // so the else branch runs.
                                                    if (scrollLeft < 0.1f) {
                                                        x = 0f
                                                    } else {

                                                        // Upper clamp to the content width: with
                                                        // canvasWidthV 2500, an x of 3000 becomes 2500.
                                                        if (x > canvasWidthV) {
                                                            x = canvasWidthV

                                                            end = 1f
                                                        }

                                                        // This lower clamp is checked after the upper one,
                                                        // so it wins when both apply. With canvasWidthY 100
                                                        // and canvasWidth 1000 the floor is 500, so x 300
                                                        // becomes 500 once the list has scrolled.
                                                        if (x < (canvasWidthY.value + 0.4f * canvasWidth.value) && scrollState.value > 0) {
                                                            x = (canvasWidthY.value + 0.4f * canvasWidth.value)

                                                            start = 1f
                                                        }
                                                    }

                                                    // The cross-hair keeps its kind; its position is
                                                    // the locator cursor set below.
                                                    crossHair.value = it
                                                }

                                                // y is kept inside the chart box: with a 500 px
                                                // height, -20 becomes 0 and 620 becomes 500. x keeps
                                                // the clamped value from above, or the stored point
                                                // when no clamp applied.
                                                locatorCursor.value = Offset(
                                                    x = x,
                                                    y = y.coerceIn(
                                                        0f,
                                                        canvasHeightV
                                                    )
                                                )
                                            }
                                        }
                                    }


                                    // The axis and canvas sit in one Row inside the scrolled box,
                                    // so they scroll together and the canvas starts right after
                                    // the axis.
                                    Row {

                                        BoxWithConstraints(
                                            content = {
                                                Row {
                                                    // visibleViewWidth is 100 dp in pixels times the
                                                    // factor, the same figure the draw block below takes
                                                    // as the width in front of the canvas when it finds
                                                    // the canvas' left edge.
                                                    XAxisView(
                                                        canvasWidth = canvasWidth,
                                                        timezone = timezone,
                                                        segments = segments,
                                                        requestBegin = requestBegin,
                                                        requestEnd = requestEnd,
                                                        visibleViewWidth = with(LocalDensity.current) { 100.dp.toPx() } * contentWidthFactor,
                                                    )


                                                    // The drawn width is 1.3 times the content width,
                                                    // and it is shifted right by spacing.x / 8 dp. For
                                                    // example, a spacing of 16 shifts it by 2 dp.
                                                    Canvas(
                                                        modifier = Modifier
                                                            .width(
                                                                with(
                                                                    LocalDensity.current
                                                                ) {
                                                                    (canvasWidthV + 0.3f * canvasWidthV).toDp()
                                                                }
                                                            )
                                                            .height(this@BoxWithConstraints.constraints.maxHeight.dp)
                                                            .offset(x = spacing.x.dp / 8)
                                                            .clip(
                                                                RoundedCornerShape(
                                                                    16.dp,
                                                                    0.dp, 0.dp, 16.dp
                                                                )
                                                            )
                                                            .let {
                                                                // Block style adds a rectangular clip on top of the
                                                                // rounded one; other styles keep only the rounded
                                                                // left corners.
                                                                if (state.value.view.style.value == ChartStyle.Block) {
                                                                    it.clipToBounds()
                                                                } else it
                                                            },
                                                    ) {
                                                        // The cursor is kept in scroll content pixels; this
                                                        // canvas starts right of XAxisView and the shift. The
                                                        // painter takes it as a fraction of the visible span
                                                        // and draws this whole canvas, so no scroll offset.
                                                        val canvasLeft = 100.dp.toPx() * contentWidthFactor.toFloat() + (spacing.x.dp / 8).toPx()
                                                        // Reading locatorCursor inside the draw block makes
                                                        // the canvas redraw whenever the cursor moves.
                                                        // Example: canvasLeft 552, cursor x 1852 and a 2600
                                                        // px wide canvas give 0.5, which is passed on times
                                                        // the factor, so 1.0 for a factor of 2.
                                                        val cursorX = (locatorCursor.value.x - canvasLeft) / size.width
                                                        // A new drawer is built on each draw with fresh
                                                        // state objects for cursor and scroll offset, so
                                                        // nothing it writes into them reaches the shared
                                                        // locatorCursor or scrollOffset. The crossHair and
                                                        // state it receives are the shared ones.
                                                        ChartCanvasDrawer(
                                                            context = context,
                                                            spacing = spacing,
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
                                                            contentWidthFactor = contentWidthFactor,
                                                            timezone = timezone,
                                                            segmentCount = segments,
                                                            state = state,
                                                            crossHair = crossHair,
                                                            locatorCursor = mutableStateOf(Offset(cursorX * contentWidthFactor.toFloat(), 0f)),
                                                            scrollOffset = mutableStateOf(Offset.Zero)
                                                        ).invoke(
                                                            canvas = this
                                                        )
                                                    }
                                                }
                                            },
                                            modifier = Modifier
                                                .fillMaxHeight(1f)
                                                .horizontalScroll(scrollState)
                                                .padding(0.dp)
                                                .pointerInput(numberClicks) {
                                                    // The stored point is shifted by
                                                    // Misc.SelectionTransactionRadius on both axes. The
                                                    // cross-hair is shown at the press. A press never
                                                    // clears scrollOffset; only a finished drag does.
                                                    detectTapGestures(
                                                        onPress = {
                                                            val actualOffset = Offset(
                                                                it.x - Misc.SelectionTransactionRadius,
                                                                it.y - Misc.SelectionTransactionRadius
                                                            )

                                                            scrollOffset.value = actualOffset

                                                            if (crossHair.value != null) {
                                                                // The cursor takes the unshifted press point, while
                                                                // scrollOffset above gets the point less the radius.
                                                                // For a press at (400, 120) with radius r, they hold
                                                                // (400, 120) and (400 - r, 120 - r).
                                                                locatorCursor.value = Offset(
                                                                    x = it.x,
                                                                    y = it.y
                                                                )
                                                                // Aim is set on each press and reset to None only
                                                                // when a drag ends, so a plain tap with no drag
                                                                // leaves the cross-hair at Aim.
                                                                crossHair.value = UbiChartCanvasPainter.CrossHair.Aim
                                                            }
                                                        }
                                                    )
                                                }
                                                .pointerInput(numberClicks) {
                                                    // Drag events arrive only after a long press, so a
                                                    // quick swipe is not reported here. Only onDragEnd
                                                    // resets the point and cross-hair; onDragCancel
                                                    // keeps its default, so a cancelled drag leaves both
                                                    // as last set.
                                                    detectDragGesturesAfterLongPress(
                                                        onDrag = { change, dragAmount ->
                                                            val actualOffset = Offset(
                                                                change.position.x - Misc.SelectionTransactionRadius,
                                                                change.position.y - Misc.SelectionTransactionRadius
                                                            )

                                                            when (state.value.view.tracker.mode.value) {
                                                                // Both tracker modes store the same shifted drag
                                                                // point, so the mode does not change what is written
                                                                // here.
                                                                Tracker.Mode.MANUAL -> {
                                                                    scrollOffset.value =
                                                                        actualOffset
                                                                }
                                                                else -> {
                                                                    scrollOffset.value =
                                                                        actualOffset
                                                                }
                                                            }

                                                            if (crossHair.value != null) {
                                                                // Same as on press: every drag step moves the
                                                                // cursor to the finger.
                                                                locatorCursor.value = Offset(
                                                                    x = change.position.x,
                                                                    y = change.position.y
                                                                )
                                                                // Every drag step sets Aim again, so the cross-hair
                                                                // stays shown for the whole drag until onDragEnd.
                                                                crossHair.value = UbiChartCanvasPainter.CrossHair.Aim
                                                            }
                                                        },
                                                        onDragEnd = {
                                                            scrollOffset.value = Offset.Zero
                                                            crossHair.value = UbiChartCanvasPainter.CrossHair.None
                                                        }
                                                    )
                                                }


                                        )
                                    }

                                }
                            }

                            // Statistics show only for a chart with data, since this check sits in
                            // the same else branch. Max, min and average are formatted by the pack
                            // with the context.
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
                                    // Two equal-weight spacers split the free width evenly,
                                    // putting Min at the start, Max between them and Avg at the
                                    // end.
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
