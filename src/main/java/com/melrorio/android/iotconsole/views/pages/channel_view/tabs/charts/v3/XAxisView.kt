package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter
import java.util.Date

/**
 * The time axis of a field's chart, visibleViewWidth pixels wide: requestBegin..requestEnd in
 * segments.x steps, labelled in the timezone, on the same bottom inset (70 px) as the chart
 * canvas. canvasWidth, the chart's viewport width, is not needed to draw it.
 */
@Composable
internal fun XAxisView(
    canvasWidth: MutableState<Float>,
    timezone: UbiTimezone,
    segments: Offset,
    requestBegin: Date,
    requestEnd: Date,
    visibleViewWidth: Double,
) {
    val context = LocalContext.current
    Canvas(
        modifier = Modifier
            .width(with(LocalDensity.current) { visibleViewWidth.toFloat().toDp() })
            .fillMaxHeight()
    ) {
        with(UbiChartCanvasPainter) {
            drawAxisX(context, size, Offset(0f, 70f), segments, requestBegin, requestEnd, timezone)
        }
    }
}
