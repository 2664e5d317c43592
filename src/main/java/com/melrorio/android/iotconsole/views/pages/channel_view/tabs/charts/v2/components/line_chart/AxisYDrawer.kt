/*
 * Draws the Y axis as a reusable (DrawScope) -> Unit. Spacing, segments and the value range are
 * fixed when it is built, while the size is read from the canvas on each call, so the axis follows
 * the current canvas size.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart

import android.content.Context

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas.UbiChartCanvasPainter

internal class AxisYDrawer(
    private val context: Context,
    private val spacing: Offset,
    private val segments: Offset,
    private val upperValue: Double,
    private val lowerValue: Double,
) : (DrawScope) -> Unit {

    override fun invoke(canvas: DrawScope) {
        // The with block puts UbiChartCanvasPainter in scope so that its drawAxisY can be called
        // on the canvas.
        with(UbiChartCanvasPainter) {
            canvas.drawAxisY(
                context = context,
                size = canvas.size,
                spacing = spacing,
                segments = segments,
                upperValue = upperValue,
                lowerValue = lowerValue,
            )
        }
    }
}
