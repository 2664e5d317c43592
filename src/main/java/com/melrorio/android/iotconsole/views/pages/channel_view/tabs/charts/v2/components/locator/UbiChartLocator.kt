/*
 * Draws a collapsible time locator for a chart. A round button toggles `expanded` through
 * onExpandedChange. When expanded, a strip shows hour tick marks for the visible part of the
 * begin–end range, plus a red cursor bar. The visible window is the total duration divided by
 * contentWidthFactor, shifted by scrollOffset.x as a fraction of the total. Drags on the strip are
 * clamped and reported as 0–1 fractions through onCursorChange; the bar is drawn only from the
 * cursor parameter. The Canvas stores its drawn size in remembered state, and the drag handler
 * reads that state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.locator

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.extensions.addingTimeInterval
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import java.util.Date

/**
 * Only the x components of spacing, segments, scrollOffset and cursor are read here.
 */
@Composable
fun UbiChartLocator(
    begin: Date?,
    end: Date?,
    timezone: UbiTimezone,

    contentWidthFactor: Double,
    spacing: Offset,
    segments: Offset,

    scrollOffset: Offset,

    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit = {},

    cursor: Offset,
    onCursorChange: (Offset) -> Unit = {}
) {
    val context = LocalContext.current
    Box {
        // When collapsed, only the button is composed; the strip and its drag handler leave the
        // composition.
        if(expanded) {
            Box(modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(
                    color = Color(ContextCompat.getColor(context, R.color.melroRioBlueColor)).copy(alpha = 0.07f),
                    shape = CircleShape
                )
            ) {
                // The Canvas writes this on every draw and the drag handler reads it to scale
                // positions; it stays Size.Zero until the first draw.
                var size by remember { mutableStateOf(Size.Zero) }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 16.dp, end = spacing.x.toDp() + 16.dp)
                        .background(color = Color(ContextCompat.getColor(context, R.color.melroRioBlueColor)).copy(alpha = 0.1f))
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        size = Size(this.size.width, this.size.height)


                        // Each timestamp is cut to whole seconds before subtracting; if either
                        // date is null the canvas draws nothing but still records its size.
                        val durationInSeconds = if(begin != null && end != null)
                            end.time / 1000L - begin.time / 1000L
                        else
                            null

                        // Seconds visible at once, e.g. an 86 400 s range with contentWidthFactor
                        // 4 shows 21 600 s.
                        val windowedDuration = durationInSeconds?.toDouble()?.div(contentWidthFactor)

                        if(durationInSeconds != null && windowedDuration != null) {
                            // e.g. 1080 px / 21 600 s = 0.05 px per second.
                            val pointsPerSecond = this.size.width / windowedDuration

                            // Seconds per segment as a Float, e.g. 86 400 / 8 = 10 800 s; used
                            // below to choose major marks.
                            val iteration = durationInSeconds / segments.x

                            val windowTimeBegin = begin?.let { begin ->
                                val scrollOffsetInSeconds = (scrollOffset.x * durationInSeconds).toLong()
                                Date(begin.time + scrollOffsetInSeconds * 1000L)
                            }

                            // Mark spacing in seconds; the floor below multiplies it by 1000
                            // because Date.time is in milliseconds.
                            val hourInterval = 3600L
                            // Steps one hour at a time from the clock hour (in the chart's zone) at
                            // or before the window start, and stops before the window end.
                            val dates = generateSequence(windowTimeBegin?.let { Date(it.time - (it.time + timezone.toTimeZone().getOffset(it.time)) % (hourInterval * 1000L)) }) { it.addingTimeInterval(hourInterval) }
                                .takeWhile { it.before(windowTimeBegin?.addingTimeInterval(windowedDuration.toLong())) }

                            val segmentBegin = windowTimeBegin

                            for(date in dates) {
                                // Bounds are strict and in whole seconds, so the floored hour
                                // before the window start is skipped, as is a mark exactly on
                                // either edge.
                                val condition =
                                    segmentBegin != null && date.time / 1000L > segmentBegin.time / 1000L
                                    && date.time / 1000L < segmentBegin.time / 1000L + windowedDuration

                                if(condition) {
                                    val distance = date.time / 1000L - segmentBegin!!.time / 1000L


                                    // Seconds from the window start become pixels, e.g. 1800 s ×
                                    // 0.05 = 90 px from the left.
                                    val offset = (distance * pointsPerSecond)


                                    val markColor: Color
                                    val markThickness: Dp
                                    val markHeight: Float

                                    // seconds of the hour mark left over from the segment interval
                                    val hourRemainder = (date.hour(timezone.toTimeZone()) * 3600L % iteration.toInt()).toInt()

                                    // With 10 800 s segments, the mark at hour 6 gives 21 600 % 10
                                    // 800 = 0 (major), and hour 7 gives 3600 (minor); the hour is
                                    // taken in the chart zone.
                                    if(hourRemainder == 0) {
                                        markColor = UbiAppStyle.styleSheet.melroRioTextColor
                                        markThickness = 2.dp
                                        // Major marks span the full height at 2 dp; minor marks
                                        // are muted, 70% height and 1 dp.
                                        markHeight = this.size.height
                                    } else {
                                        markColor = Color(ContextCompat.getColor( context, R.color.melroRioMutedColor)).copy(alpha = 0.7f)
                                        markThickness = 1.dp
                                        markHeight = this.size.height * 0.7f
                                    }


                                    drawLine(
                                        color = markColor,
                                        start = Offset(offset.toFloat(), 0f),
                                        end = Offset(offset.toFloat(), markHeight),
                                        strokeWidth = markThickness.toPx(),
                                        cap = StrokeCap.Round
                                    )
                                }

                            }

                            // cursor.x is the same 0–1 width fraction the drag handler reports,
                            // e.g. 0.5 on 1080 px puts the bar's left edge at 540 px, and the bar
                            // extends 6 dp right of it.
                            val x = cursor.x * this.size.width

                            drawRect(
                                color = Color.Red,
                                topLeft = Offset(x, 0f),
                                size = Size(width = 6.dp.toPx(), height = this.size.height)
                            )
                        }

                    }

                    // A transparent layer over the canvas that receives drags.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) {
                                // Fires on each drag movement; a plain tap does not move the
                                // cursor.
                                detectDragGestures { change, _ ->
                                    val containerWidth = size.width
                                    val containerHeight = size.height

                                    val newPosition = change.position

                                    // With a zero inset, x may range from the left edge to the
                                    // full width.
                                    val horizontalInset = 0f
                                    val adjustablePositionX = newPosition.x.coerceIn(horizontalInset, containerWidth)
                                    val adjustablePositionY = newPosition.y.coerceIn(0f, containerHeight)

                                    // e.g. a drag at x = 540 on a 1080 px strip reports 0.5; y is
                                    // normalized the same way, although drawing ignores it.
                                    onCursorChange(Offset(adjustablePositionX / size.width, adjustablePositionY / size.height))
                                }
                            }
                    )

                }

                // Padding on every side makes the spacer 2 × (spacing.x + 16 dp) in each direction
                // inside the rounded background.
                Spacer(Modifier.padding(spacing.x.toDp() + 16.dp))
            }
        }

        val expandButtonPadding = Offset(2f, 1f)
        // 48 dp minus 1 dp at top and bottom gives 46 dp.
        val expandButtonSize = 48.dp - (expandButtonPadding.y * 2).dp

        // The button is aligned to the end of a full-width row, then shifted right by half its
        // size minus 10 dp (13 dp) and down 1 dp.
        BoxWithConstraints(
            contentAlignment = Alignment.CenterEnd,
            modifier = Modifier
                .fillMaxWidth()
                .padding(expandButtonPadding.x.dp)
                .offset(
                    x = (expandButtonSize / 2) - 10.dp,
                    y = expandButtonPadding.y.dp
                )
        ) {
            // Tapping flips expanded through the callback. The layer comes after background and
            // border, so the −45° turn while expanded affects only the overlay and crosshair.
            Box(
                modifier = Modifier
                    .size(expandButtonSize)
                    .clip(CircleShape)
                    .background(color = Color(0xFFBBDEFB))
                    .border(1.dp, color = Color(0xFF90CAF9), shape = CircleShape)
                    .clickable { onExpandedChange(!expanded) }
                    .graphicsLayer(rotationZ = if(expanded) -45f else 0f)
            ) {

                // tinted overlay
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            color = Color(0xFF2196F3).copy(alpha = 0.1f)
                        )
                )

                // The image is decorative, so it has no content description; the 12 dp padding
                // shrinks the icon inside the 46 dp circle.
                Image(
                    painter = painterResource(id = R.drawable.img_crosshair),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(12.dp)
                        .fillMaxSize()
                )
            }
        }


    }
}
