/*
 * Draws a chart's Y axis by passing the canvas size and the stored spacing, segment counts and
 * value bounds to UbiChartCanvasPainter.drawAxisY, so it can be used wherever a DrawScope lambda
 * is expected.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter

internal class AxisYCanvasDrawer(
    private val context: Context,
    private val spacing: Offset,
    private val segmentCount: Offset,
    private val upperValue: Double,
    private val lowerValue: Double,
) : ((DrawScope) -> Unit) {
    override fun invoke(canvas: DrawScope) {
        // with brings the painter's DrawScope extension drawAxisY into scope.
        with(UbiChartCanvasPainter) {
            canvas.drawAxisY(
                context,
                canvas.size,
                spacing,
                segmentCount,
                upperValue,
                lowerValue
            )
        }
    }

}
