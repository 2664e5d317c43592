/*
 * Builds the draw callback for the chart canvas: it stores the canvas size for the locator drag
 * code, then, when the request has both a begin and an end, draws hourly vertical grid lines over
 * the scrolled visible window and a red locator bar. Scroll and cursor positions arrive as
 * fractions, so pixel positions are worked out from the canvas size on each draw. chartData must
 * hold a value whenever the callback runs.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.ChartData
import java.util.Date

internal fun ChartCanvasDraw(
    sizeState: MutableState<Size>,
    context: Context,
    chartData: MutableState<ChartData?>,
    scrollOffset: MutableState<Offset>,
    locatorCursor: MutableState<Offset>,
): (DrawScope) -> Unit = { canvas ->
    sizeState.value = canvas.size

    val duration = chartData.value!!.feeds.requestBegin?.let { begin ->
        chartData.value!!.feeds.requestEnd?.let { end ->
            // Seconds
            end.time / 1000L - begin.time / 1000L
        }
    }

    // Seconds shown across the canvas width
    val visibleDuration = duration?.let { it.toDouble() / contentWidthFactor(chartData.value!!) }

    if (duration != null && visibleDuration != null) {
        val secondWidth = canvas.size.width / visibleDuration
        // Seconds per x segment; e.g. 86400 s in 4 segments gives 21600, so a line is major when
        // its hour times 3600 is a multiple of 21600.
        val xSegmentWidth = duration.toFloat() / segments(chartData.value!!).x
        // The x scroll fraction of the total duration, added to the request begin; e.g. 0.5 of
        // 86400 s moves the window 43200 s later.
        val beginDate = scrollOffset.value.x
            .let { (it * duration).toLong() }
            .let { scrolled ->
                chartData.value!!.feeds.requestBegin?.let { begin ->
                    Date(begin.time + (scrolled * 1000L))
                }
            }
        // One hour in seconds. The begin date itself is skipped, so the first line falls on the
        // first whole hour after it.
        val scaleStep = 3600L

        // One candidate grid line per hour, starting at the whole hour (in the chart's timezone)
        // at or before the scrolled begin date
        generateSequence(beginDate?.let { Date(it.time - (it.time + chartData.value!!.timezone.toTimeZone().getOffset(it.time)) % (scaleStep * 1000L)) }) { date ->
            Date(date.time + scaleStep * 1000L)
        }.takeWhile { current ->
            beginDate != null && current.time / 1000L < beginDate.time / 1000L + visibleDuration
        }.forEach { currentDate ->
            if (beginDate == null || currentDate.time / 1000L <= beginDate.time / 1000L
                || currentDate.time / 1000L >= (beginDate.time / 1000L + visibleDuration)
            ) return@forEach
            val lineX = ((currentDate.time / 1000L - beginDate.time / 1000L) * secondWidth).toFloat()

            // Zero when the hour falls on a segment boundary
            val segmentIndex = (currentDate
                .hour(chartData.value!!.timezone.toTimeZone())
                .times(3600L) % xSegmentWidth.toInt())
                .toInt()

            // Major lines are 2 dp in the theme text color at full height; the others are 1 dp,
            // muted at 70 percent alpha and 70 percent of the canvas height.
            val thumb: Pair<Dp, Color> =
                if (segmentIndex == 0) 2.dp to UbiAppStyle.styleSheet.melroRioTextColor
                else 1.dp to Color(ContextCompat.getColor(context, R.color.melroRioMutedColor))
                    .copy(alpha = 0.7f)

            val height = if (segmentIndex == 0) canvas.size.height
            else canvas.size.height * 0.7f

            canvas.drawLine(
                color = thumb.second,
                start = Offset(lineX, 0f),
                end = Offset(lineX, height),
                strokeWidth = with(canvas) { thumb.first.toPx() },
                cap = StrokeCap.Round
            )
        }

        // The cursor x is a fraction of the width, so the 6 dp bar starts at that share of the
        // canvas and spans its full height; the y fraction is not used.
        locatorCursor.value.let { offset ->
            canvas.drawRect(
                color = Color.Red,
                topLeft = Offset(offset.x * canvas.size.width, 0f)
                    .copy(y = 0f),
                size = Size(with(canvas) { 6.dp.toPx() }, canvas.size.height)
            )
        }
    }
}
