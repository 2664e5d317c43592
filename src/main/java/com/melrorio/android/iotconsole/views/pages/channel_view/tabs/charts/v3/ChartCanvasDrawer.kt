/*
 * Paints one channel field's line chart onto a DrawScope in layers, in this order: an optional
 * rules area, an optional grid, a truncation marker, the main graph, an optional crosshair readout
 * and finally the X axis. Later calls draw over earlier ones. The toggles and the crosshair,
 * cursor and scroll positions are read from Compose state on each call, so one drawer shows their
 * latest values. Time maps to x as the fraction of the whole request span elapsed since
 * requestBegin. Values map to y as their fraction between lowerValue and upperValue, flipped
 * because canvas y grows downward.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.extensions.ubiFormat
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.CrossHairRelated
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.drawMainGraph
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.drawRulesArea
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart.drawTruncated
import java.util.Date

// Top inset of the chart content inside the canvas
private const val CANVAS_VERTICAL_OFFSET = 70f

internal class ChartCanvasDrawer(
    private val context: Context,
    private val spacing: Offset,
    private val fieldRules: List<UbiChannelRule>,
    private val field: UbiChannelField,
    private val requestBegin: Date,
    private val requestEnd: Date,
    private val upperValue: Double,
    private val lowerValue: Double,
    private val chartData: ChartData,
    private val feeds: UbiChannelFeeds,
    private val fieldFeedsConverted: List<UbiChannelFeedsFeed>,
    private val fieldPack: UbiChannelFeedsFieldPack,
    private val contentWidthFactor: Double,
    private val timezone: UbiTimezone,
    private val segmentCount: Offset,
    private val state: State<UbiChannelChartsViewV3State>,
    private val crossHair: MutableState<UbiChartCanvasPainter.CrossHair>,
    private val locatorCursor: MutableState<Offset>,
    private val scrollOffset: MutableState<Offset>
) : ((DrawScope) -> Unit) {

    override fun invoke(canvas: DrawScope) {

        // The rules area runs from the top inset down to the canvas height minus spacing.y, the
        // same bottom used for the aim line and the dot's y scale.
        if (state.value.misc.value.rulesVisible) {
            canvas.drawRulesArea(
                context,
                canvas.size,
                Offset(0f, CANVAS_VERTICAL_OFFSET),
                Offset(canvas.size.width, canvas.size.height - spacing.y),
                fieldRules,
                field,
                requestBegin,
                requestEnd,
                upperValue,
                lowerValue
            )
        }

        if (state.value.misc.value.gridsVisible) {
            with(UbiChartCanvasPainter) {
                canvas.drawGrids(
                    context,
                    canvas.size,
                    Offset(0f, CANVAS_VERTICAL_OFFSET),
                    segmentCount
                )
            }
        }

        // Truncation is marked only when the feeds report it, drawn from the converted feed list.
        if (feeds.isTruncated()) {

            canvas.drawTruncated(
                context,
                canvas.size,
                Offset(0f, CANVAS_VERTICAL_OFFSET),
                fieldFeedsConverted,
                requestBegin,
                requestEnd
            )
        }

        // The main graph is always drawn in the app's green color resource; the statistic toggle
        // is passed through to it.
        canvas.drawMainGraph(
            context,
            canvas.size,
            Offset(0f, CANVAS_VERTICAL_OFFSET),
            fieldPack,
            fieldFeedsConverted,
            field,
            requestBegin,
            requestEnd,
            upperValue,
            lowerValue,
            Color(ContextCompat.getColor(context, R.color.melroRioGreenColor)),
            state.value.misc.value.statisticVisible
        )
        // The readout is drawn only while the crosshair is in its Aim case; any other case goes
        // straight to the X axis.
        if (crossHair.value is UbiChartCanvasPainter.CrossHair.Aim) {

            // Dates are cut to whole seconds, so all the x math below works in seconds.
            val requestBeginSeconds = requestBegin.time / 1000
            val requestEndSeconds = requestEnd.time / 1000

            val testRange = (requestEndSeconds - requestBeginSeconds)

            // chartVirtualWidth is the visible span in seconds: a 3600 s request with
            // contentWidthFactor 2 gives 1800 s.
            val chartVirtualWidth = (testRange.toDouble() / contentWidthFactor)
            val chartDrawableWidth = canvas.size.width


            val testLocatorCursorX = locatorCursor.value.x
            val testOffsetX = scrollOffset.value.x

            // This gives the seconds from requestBegin under the cursor: the cursor's x fraction
            // of the visible span plus the scroll x as a fraction of the full span. Example:
            // cursor 0.5 and scroll 0.25 on 3600 s give 900 + 900 = 1800 s. That is a ratio of
            // 0.5, so the line sits at half the canvas width.
            val contentBeforeX = ((testLocatorCursorX * chartVirtualWidth) + (testOffsetX * testRange).toFloat())

            val contentBeforeXRatio = contentBeforeX.toDouble() / testRange.toDouble()
            val contentX = chartDrawableWidth * contentBeforeXRatio
            val contentY = canvas.size.height - spacing.y

            val aimPath = Path()
            aimPath.moveTo(contentX.toFloat(), 0f)
            aimPath.lineTo(contentX.toFloat(), contentY)

            canvas.drawPath(
                aimPath,
                UbiAppStyle.styleSheet.melroRioTextColor,
                style = Stroke(
                    width = with(canvas) { 1.dp.toPx() },
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )

            /**
             * Draw crossHair related part
             */
            val smartTarget = getCrossHairRelated(
                field.key,
                scrollOffset.value,
                chartData,
                crossHair.value,
                locatorCursor.value
            )
            // Only a single-feed target gets a dot and labels; any other result leaves just the
            // vertical line.
            when (smartTarget) {
                is CrossHairRelated.SingleFeed -> {
                    val testDot = smartTarget.feed

                    // The dot's x comes from the feed's own timestamp rather than the cursor, so
                    // the marker snaps to the sample.
                    val contentBeforeX = (testDot.createdAt.time / 1000 - requestBeginSeconds).toFloat()
                    val contentXRatio = contentBeforeX / testRange.toFloat()
                    val contentX = canvas.size.width * contentXRatio


                    val displayValue = field.unit.transformValue(testDot.value)

                    // The value goes through the field unit first, so it matches the axis scale.
                    // Example: with bounds 0..100, a value of 75 gives a ratio of 0.75, reversed
                    // to 0.25, so the dot sits a quarter of the way down the plot height.
                    val contentBeforeYRatio = (displayValue - lowerValue) / (upperValue - lowerValue)
                    val contentYReversed = 1 - contentBeforeYRatio
                    val contentY = (canvas.size.height - spacing.y) * contentYReversed

                    val dotPath = Path()
                    // The marker is a 16 px square centred on the sample.
                    val relatedDotSize = 16f

                    val relatedDotSizeHalf = relatedDotSize / 2
                    dotPath.addRect(
                        Rect(
                            contentX.toFloat() - relatedDotSizeHalf,
                            contentY.toFloat() - relatedDotSizeHalf,
                            contentX.toFloat() + relatedDotSizeHalf,
                            contentY.toFloat() + relatedDotSizeHalf
                        )
                    )

                    canvas.drawPath(dotPath, Color.Red)


                    // testPivot is the middle of the value range. testBegin is the absolute second
                    // at the centre of the visible window: half the visible span plus the scroll
                    // offset in seconds, shifted by requestBeginSeconds.
                    val testPivot = (upperValue + lowerValue) / 2
                    val testMid = (chartVirtualWidth / 2) + (testOffsetX * testRange)
                    val testBegin = testMid + requestBeginSeconds

                    // isLeft is true when the sample lies before the visible centre.
                    val isLeft = testDot.createdAt.time / 1000 < testBegin

                    val valueString = field.unit.transformAndFormatValue(context, testDot.value, fractionLength = 0 to 3)
                    // The painter's alignment codes: 1 and 3 hang below y, 2 and 4 sit above it;
                    // 3 and 4 end at x, so the text lies to the left of the dot.
                    val textAlignment = if (displayValue > testPivot) {
                        // Labels lean toward the chart centre. A sample above the pivot and left
                        // of centre gets 1, which puts the text below it and to its right. One
                        // below the pivot and right of centre gets 4.
                        if (isLeft) 1 else 3
                    } else {
                        if (isLeft) 2 else 4
                    }

                    /**
                     * Value label and time tag
                     */
                    with(UbiChartCanvasPainter) {
                        // The anchor is clamped to the canvas, so a sample at an edge still gets
                        // its label inside the canvas.
                        canvas.drawText(
                            text = valueString,
                            x = contentX.toFloat().coerceIn(0f, canvas.size.width),
                            y = contentY.toFloat().coerceIn(0f, canvas.size.height),
                            color = UbiAppStyle.styleSheet.melroRioTextColor,
                            alignment = textAlignment
                        )
                    }

                    // The sample time is formatted in the chart's timezone and hung from the
                    // canvas top, on the same side of the line as the value label.
                    val calendarString = testDot.createdAt.ubiFormat(timezone = timezone.toTimeZone())
                    with(UbiChartCanvasPainter) {
                        canvas.drawText(
                            text = calendarString,
                            x = contentX.toFloat().coerceIn(0f, canvas.size.width),
                            y = 0f,
                            color = UbiAppStyle.styleSheet.melroRioSecondaryColor,
                            alignment = if (isLeft) 1 else 3,
                            fontSize = 12.sp
                        )
                    }

                }
                else -> {}
            }
        }

        // The X axis is drawn last, so it stays on top of the graph and the crosshair.
        with(UbiChartCanvasPainter) {
            canvas.drawAxisX(
                context,
                canvas.size,
                Offset(0f, CANVAS_VERTICAL_OFFSET),
                segmentCount,
                requestBegin,
                requestEnd,
                timezone
            )
        }

    }
}
