/*
 * Paints the main line-chart layers onto a DrawScope in a fixed order. The rules area, grid and
 * truncation marker are drawn first, each only when its flag is set, followed by the data line,
 * the crosshair and the X axis, and each later layer paints over the earlier ones. Every input is
 * set at construction and only the canvas size is read at draw time, so a change to data, range,
 * scroll or crosshair needs a new drawer. The grid and X axis come through UbiChartCanvasPainter,
 * while the other layers are called on the canvas directly.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart

import android.content.Context

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.core.content.ContextCompat

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas.UbiChartCanvasPainter

import java.util.Date

internal class MainCanvasDrawer(
    private val context: Context,
    private val field: UbiChannelField,
    private val rulesVisible: Boolean,
    private val spacing: Offset,
    private val fieldRules: List<UbiChannelRule>,
    private val xBegin: Date,
    private val xEnd: Date,
    private val upperValue: Double,
    private val lowerValue: Double,
    private val gridsVisible: Boolean,
    private val segments: Offset,
    private val truncated: Boolean,
    private val fieldFeedsConverted: List<UbiChannelFeedsFeed>,
    private val fieldPack: UbiChannelFeedsFieldPack,
    private val statisticsVisible: Boolean,
    private val crossHair: UbiChartCanvasPainter.CrossHair,
    private val crossHairRelated: CrossHairRelated,
    private val contentWidthFactor: Double,
    private val scrollOffset: Offset,
    private val timezone: UbiTimezone,
) : (DrawScope) -> Unit {

    /**
     * Every layer gets the full canvas size and a fixed spacing of (0, 70) px. The
     * spacing field is used only for the bottom edge of the rules area.
     */
    override fun invoke(canvas: DrawScope) {
        if (rulesVisible) {
            // This is the only layer whose height is shrunk by the spacing field. With a 400x300
            // canvas and a spacing.y of 70, the rules area is 400x230, while max still carries the
            // full canvas size.
            canvas.drawRulesArea(
                context = context,
                max = canvas.size,
                spacing = Offset(0f, 70f),
                size = Offset(
                    canvas.size.width,
                    canvas.size.height - spacing.y,
                ),
                fieldRules = fieldRules,
                field = field,
                xBegin = xBegin,
                xEnd = xEnd,
                upperValue = upperValue,
                lowerValue = lowerValue,
            )
        }

        // The grid is drawn before the truncation marker and the data line, so both of those paint
        // over the grid lines.
        if (gridsVisible) {
            with(UbiChartCanvasPainter) {
                canvas.drawGrids(
                    context = context,
                    size = canvas.size,
                    spacing = Offset(0f, 70f),
                    segments = segments,
                )
            }
        }

        // This layer gets only the converted feeds and the time range. The value range is not
        // passed to it.
        if (truncated) {
            canvas.drawTruncated(
                context = context,
                size = canvas.size,
                spacing = Offset(0f, 70f),
                fieldFeeds = fieldFeedsConverted,
                xBegin = xBegin,
                xEnd = xEnd,
            )
        }

        // The base colour is looked up from resources on every draw. The same xBegin, xEnd,
        // upperValue and lowerValue are also passed to the rules area and the crosshair.
        canvas.drawMainGraph(
            context = context,
            size = canvas.size,
            spacing = Offset(0f, 70f),
            fieldPack = fieldPack,
            fieldFeeds = fieldFeedsConverted,
            field = field,
            xBegin = xBegin,
            xEnd = xEnd,
            upperValue = upperValue,
            lowerValue = lowerValue,
            baseColor = Color(ContextCompat.getColor(context, R.color.melroRioGreenColor)),
            statisticsVisible = statisticsVisible,
        )

        // Drawn after the data line so it stays visible on top.
        canvas.drawCrossHair(
            context = context,
            crossHair = crossHair,
            crossHairRelated = crossHairRelated,
            contentWidthFactor = contentWidthFactor,
            scrollOffset = scrollOffset,
            size = canvas.size,
            spacing = Offset(0f, 70f),
            field = field,
            xBegin = xBegin,
            xEnd = xEnd,
            upperValue = upperValue,
            lowerValue = lowerValue,
            timezone = timezone,
        )

        // The X axis is drawn last, so its time labels sit above every other layer. It shares the
        // timezone and time range given to the crosshair.
        with(UbiChartCanvasPainter) {
            canvas.drawAxisX(
                context = context,
                size = canvas.size,
                spacing = Offset(0f, 70f),
                segments = segments,
                xBegin = xBegin,
                xEnd = xEnd,
                timezone = timezone,
            )
        }
    }
}
