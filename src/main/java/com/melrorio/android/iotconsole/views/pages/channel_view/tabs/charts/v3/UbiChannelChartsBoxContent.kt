/*
 * Lays out one field's chart as two Compose canvases: a plot inside a horizontally scrolling box,
 * drawn by ChartCanvasDrawer, and a Y axis drawn by AxisYCanvasDrawer outside that scrolling area.
 * Each composition reads the maximum width from the given constraints scope, derives the plot
 * width from it, and writes both widths into the canvasWidth and canvasWidthY states. The
 * modifiers then read those states back to size the boxes and canvases. Data, range, rule,
 * timezone and cursor inputs go through to the drawers unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter

import java.util.Date

/**
 * canvasWidth and canvasWidthY are written on every invoke; crossHair, locatorCursor, scrollOffset
 * and state are not read here, only passed on to ChartCanvasDrawer, so whoever built this object
 * keeps ownership of them.
 */
internal class UbiChannelChartsBoxContent(
    private val spacing: Offset,
    private val contentWidthFactor: Double,
    private val canvasWidth: MutableState<Float>,
    private val canvasWidthY: MutableState<Float>,
    private val scrollState: ScrollState,
    private val context: Context,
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
    private val timezone: UbiTimezone,
    private val segments: Offset,
    private val state: State<UbiChannelChartsViewV3State>,
    private val crossHair: MutableState<UbiChartCanvasPainter.CrossHair>,
    private val locatorCursor: MutableState<Offset>,
    private val scrollOffset: MutableState<Offset>,
) {
    /**
     * Takes the constraints scope so the available width in pixels is known before anything is
     * sized; the plot box, its canvas and the Y-axis canvas all share the height set below.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val containerWidth = boxScope.constraints.maxWidth.toFloat()
        // Plot width is the container minus spacing.x, scaled by contentWidthFactor; e.g. a 1080
        // px container, spacing.x 120 and factor 3.0 give (1080 - 120) * 3.0 = 2880 px.
        val width = ((containerWidth - spacing.x) * contentWidthFactor).toFloat()
        val canvasHeight = toDp(500)
        // Both states are written on every composition, so any other holder of them sees widths
        // derived from the latest constraints rather than from an earlier layout.
        canvasWidth.value = width
        canvasWidthY.value = containerWidth
        // The outer box is the visible viewport, only containerWidth - spacing.x wide; the inner
        // box is canvasWidth wide, so any width added by a contentWidthFactor above 1 is reached
        // only by scrolling.
        Box(
            modifier = Modifier.size(
                width = toDp(containerWidth - spacing.x),
                height = canvasHeight,
            ),
            contentAlignment = Alignment.TopStart
        ) {
            // scrollState comes from the constructor, so its position lives outside this object
            // and any other holder of the same instance can read or drive it.
            Box(
                modifier = Modifier
                    .horizontalScroll(scrollState)
                    .size(width = toDp(canvasWidth.value), height = canvasHeight),
                contentAlignment = Alignment.TopStart,
            ) {
                // The canvas matches its scrolling box in width; ChartCanvasDrawer gets spacing
                // and contentWidthFactor rather than the measured width, and segments is passed to
                // it as segmentCount, the same Offset the Y-axis drawer gets.
                Canvas(
                    modifier = Modifier.size(
                        width = toDp(canvasWidth.value),
                        height = canvasHeight,
                    ),
                    onDraw = ChartCanvasDrawer(
                        context = context,
                        spacing = spacing,
                        fieldRules = fieldRules,
                        field = field,
                        requestBegin = requestBegin,
                        requestEnd = requestEnd,
                        upperValue = upperValue,
                        lowerValue = lowerValue,
                        chartData = chartData,
                        feeds = feeds,
                        fieldFeedsConverted = fieldFeedsConverted,
                        fieldPack = fieldPack,
                        contentWidthFactor = contentWidthFactor,
                        timezone = timezone,
                        segmentCount = segments,
                        state = state,
                        crossHair = crossHair,
                        locatorCursor = locatorCursor,
                        scrollOffset = scrollOffset
                    )
                )
            }
        }
        // Y axis drawn over the full container width, outside the scrolling area
        Canvas(
            modifier = Modifier.size(
                width = toDp(canvasWidthY.value),
                height = canvasHeight,
            ),
            onDraw = AxisYCanvasDrawer(
                context = context,
                spacing = spacing,
                segmentCount = segments,
                upperValue = upperValue,
                lowerValue = lowerValue
            )
        )
    }
}
