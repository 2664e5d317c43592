/*
 * Paints a time-series chart onto a Compose DrawScope: dashed grid lines, an X axis along the
 * bottom with time or date labels, and a Y axis on the right with numeric labels. Callers pass the
 * full canvas size and a spacing offset. Its x is reserved at the right for Y labels and its y at
 * the bottom for X labels. Each drawing function treats size minus spacing as the plot area and
 * divides it by the segment counts through calculateSpacePerInterval. calculateUpperValue and
 * calculateLowerValue turn a field pack's extremes into padded axis bounds for drawAxisY. Text and
 * icons are drawn on the native Android canvas, with save and restore around any translation.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable as AndroidDrawable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.extensions.scaled
import com.melrorio.android.iotconsole.extensions.sameSignWith
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.ubiFormatHHmm
import com.melrorio.android.iotconsole.extensions.ubiFormatMMDD
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.ClosedFloatingPointRange

/**
 * The suppression covers getBitmapFromResource, which calls Resources.getDrawable with a theme
 * directly.
 */
@SuppressLint("UseCompatLoadingForDrawables")
class UbiChartCanvasPainter {

    /**
     * Pair of optional value limits; Auto holds null on both sides.
     */
    data class Boundary(val upper: Double?, val lower: Double?) {
        companion object {
            var Auto = Boundary(null, null)
        }
    }

    /**
     * Aim carries an Offset position, while None carries no data.
     */
    sealed class CrossHair {
        data class Aim(val position: Offset) : CrossHair()
        data object None : CrossHair()
    }


    companion object {

        /**
         * Pads the value axis by 30% of the data span, with a floor of 0.5 for small spans. The
         * two branches meet at a span of 5/3, where 0.3 × 5/3 = 0.5. For example, a span of 10
         * gives 3.0 and a span of 1 gives 0.5.
         */
        private fun calculateAxisSpacingY(fieldPack: UbiChannelFeedsFieldPack?): Double {
            val axisLengthY = calculateAxisLengthY(fieldPack)

            return if (axisLengthY < (5.0 / 3.0)) {
                0.5
            } else {
                axisLengthY * 0.3
            }
        }

        /**
         * Returns the absolute distance between the pack's maxMaximumValue and minMinimumValue. It
         * returns 0.0 when the pack is null or either value is null or NaN, so the spacing then
         * falls back to 0.5.
         */
        private fun calculateAxisLengthY(fieldPack: UbiChannelFeedsFieldPack?): Double {
            val upperY = fieldPack?.minMinimumValue
            val lowerY = fieldPack?.maxMaximumValue

            return if (upperY != null && lowerY != null && !upperY.isNaN() && !lowerY.isNaN()) {
                abs(lowerY - upperY)
            } else {
                0.0
            }
        }

        /**
         * Builds the top axis bound by adding the spacing to the raw maximum, converting the sum
         * through the field's unit, and rounding up with ceil. It returns 0.0 for a missing pack,
         * maximum or field. It also returns 0.0 when the padded value fails sameSignWith against
         * the raw maximum.
         */
        public fun calculateUpperValue(fieldPack: UbiChannelFeedsFieldPack?): Double {
            val upperY = fieldPack?.maxMaximumValue
            val field = fieldPack?.field

            return if (upperY == null || upperY.isNaN() || field == null) {
                0.0
            } else {
                val spacing = calculateAxisSpacingY(fieldPack)
                val value = ceil(field.unit.transformValue(upperY + spacing))
                val lowerY = fieldPack?.minMinimumValue

                // When the data peaks exactly at 0.0 and has a distinct minimum, the top bound
                // stays at 0 instead of being padded above it.
                if (lowerY != null && !lowerY.isNaN() && lowerY != upperY && upperY == 0.0) {
                    0.0
                } else if (value.sameSignWith(upperY)) {
                    value
                } else {
                    0.0
                }
            }
        }

        /**
         * Mirror of calculateUpperValue for the bottom bound: it subtracts the spacing, converts
         * through the unit and rounds down with floor. The same zero rules apply.
         */
        public fun calculateLowerValue(fieldPack: UbiChannelFeedsFieldPack?): Double {
            val lowerY = fieldPack?.minMinimumValue
            val field = fieldPack?.field

            return if (lowerY == null || lowerY.isNaN() || field == null) {
                0.0
            } else {
                val spacing = calculateAxisSpacingY(fieldPack)
                val value = floor(field.unit.transformValue(lowerY - spacing))
                val upperY = fieldPack?.maxMaximumValue

                // When the data bottoms out exactly at 0.0 and has a distinct maximum, the bottom
                // bound stays at 0 instead of being padded below it.
                if (upperY != null && !upperY.isNaN() && upperY != lowerY && lowerY == 0.0) {
                    0.0
                } else if (value.sameSignWith(lowerY)) {
                    value
                } else {
                    0.0
                }
            }
        }

        /**
         * Draws dashed, half-transparent muted lines inside the plot area. Vertical lines fall at
         * multiples of the interval width and horizontal lines at multiples of the interval
         * height, measured up from the bottom edge.
         */
        public fun DrawScope.drawGrids(context: Context, size: Size, spacing: Offset, segments: Offset) {

            // 1. vertical lines, skipping the first and the last one
            val spacePerInterval = calculateSpacePerInterval(size, spacing, segments)

            // Bottom edge of the plot area, where the X axis line is drawn.
            val yAxisY = size.height - spacing.y

            val dashedPathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(
                    3.dp.toPx(),
                    6.dp.toPx()
                ),
                phase = 0f
            )

            val stroke = Stroke(
                width = 1.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = dashedPathEffect
            )

            // The first position (x = 0) and the last one (the Y axis line at size.width −
            // spacing.x) are skipped, so only interior verticals are dashed. The step list is
            // rebuilt on each pass only to find its last index.
            for ((index, x) in step(0f..(size.width - spacing.x), spacePerInterval.width).withIndex()) {
                if (index == 0 || index == step(0f..(size.width - spacing.x), spacePerInterval.width).size - 1) {
                    continue
                }

                val path = Path()
                path.moveTo(x, yAxisY)
                path.lineTo(x, 0F)

                drawPath(
                    path = path,
                    style = stroke,
                    color = Color(ContextCompat.getColor(context, R.color.melroRioMutedColor)).copy(alpha = 0.5F)
                )
            }

            // 2. horizontal lines
            val xAxisX = size.height - spacing.y

            // Offsets run from 0 up to the plot height. For example, a plot height of 500 with 5
            // segments draws lines at 0, 100 and so on up to 500, from the bottom edge to the top.
            for (x in step(0f..(size.height - spacing.y), spacePerInterval.height)) {
                val path = Path()
                path.moveTo(0F, xAxisX - x)
                path.lineTo(size.width - spacing.x, xAxisX - x)

                drawPath(
                    path = path,
                    style = stroke,
                    color = Color(ContextCompat.getColor(context, R.color.melroRioMutedColor)).copy(alpha = 0.5F)
                )
            }
        }

        /**
         * The line is drawn before the labels, so labels and icons paint over it.
         */
        public fun DrawScope.drawAxisX(
            context: Context,
            size: Size,
            spacing: Offset,
            segments: Offset,
            xBegin: Date,
            xEnd: Date,
            timezone: UbiTimezone
        ) {
            drawAxisLineX(context, size, spacing)
            drawAxisLabelX(context, size, spacing, segments, xBegin, xEnd, timezone)
        }

        /**
         * The line is drawn first, then the labels. upperValue and lowerValue are normally the
         * results of calculateUpperValue and calculateLowerValue.
         */
        public fun DrawScope.drawAxisY(
            context: Context,
            size: Size,
            spacing: Offset,
            segments: Offset,
            upperValue: Double,
            lowerValue: Double,
        ) {
            drawAxisLineY(context, size, spacing)
            drawAxisLabelY(size, spacing, segments, upperValue, lowerValue)
        }

        /**
         * Solid 2 dp line along the bottom of the plot area, from the left edge to the start of
         * the right padding.
         */
        private fun DrawScope.drawAxisLineX(context: Context, size: Size, padding: Offset) {
            val stroke = Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )

            val path = Path()
            path.moveTo(0f, size.height - padding.y)
            path.lineTo(size.width - padding.x, size.height - padding.y)

            drawPath(
                path = path,
                style = stroke,
                color = Color(ContextCompat.getColor(context, R.color.melroRioMutedColor))
            )
        }

        /**
         * Solid 2 dp vertical line at the right boundary of the plot area, from the bottom edge to
         * the top of the canvas.
         */
        private fun DrawScope.drawAxisLineY(context: Context, size: Size, padding: Offset) {
            val stroke = Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )

            val path = Path()
            path.moveTo(size.width - padding.x, size.height - padding.y)
            path.lineTo(size.width - padding.x, 0F)

            drawPath(
                path = path,
                style = stroke,
                color = Color(ContextCompat.getColor(context, R.color.melroRioMutedColor))
            )
        }

        /**
         * Labels the time axis at evenly spaced timestamps between xBegin and xEnd, all in whole
         * seconds.
         */
        private fun DrawScope.drawAxisLabelX(
            context: Context,
            size: Size,
            padding: Offset,
            numberOfIntervals: Offset,
            xBegin: Date,
            xEnd: Date,
            timezone: UbiTimezone
        ) {
            val spacePerInterval = calculateSpacePerInterval(size, padding, numberOfIntervals)

            // Seconds per interval. For example, a 24 h span (86400 s) with 6 intervals gives
            // 14400 s, so labels fall every 4 h, 7 in total. A step of 0 or less is replaced by
            // the whole span, or by at least 1, because LongProgression.step accepts only positive
            // values.
            val step = (xEnd.time / 1000 - xBegin.time / 1000) / numberOfIntervals.x.toInt()

            (xBegin.time / 1000..xEnd.time / 1000).step((if (step > 0) step else maxOf(xEnd.time / 1000 - xBegin.time / 1000, 1L))).forEachIndexed { index, timestamp ->
                val date = Date(timestamp * 1000)

                val text: String
                val textColor: Color
                val offset: Offset
                val angle: Float

                // A timestamp at local midnight in the chart's timezone gets a month/day label in
                // blue with no tilt. Any other timestamp gets an HH:mm label tilted 15°.
                if (date == date.startOfDay(timezone.toTimeZone())) {
                    textColor = Color(context.getColor(R.color.melroRioBlueColor)).copy(alpha = 0.8F)
                    text = date.ubiFormatMMDD(context, timezone.toTimeZone())
                    offset = Offset(45f, 55f)
                    angle = 0f
                } else {
                    textColor = UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.8F)
                    text = date.ubiFormatHHmm(timezone.toTimeZone())
                    offset = Offset(6f, 35f)
                    angle = 15f
                }

                // Midnight labels also get the tinted icon, placed below the axis at the label's
                // column.
                if (date == date.startOfDay(timezone.toTimeZone())) {
                    // draw icon
                    getBitmapFromResource(context, R.drawable.sun_haze)?.let { bitmap ->
                        drawIcon(
                            bitmap,
                            x = index * spacePerInterval.width,
                            y = size.height - padding.y + 25F
                        )
                    }
                }

                // The horizontal position comes from the label's index times the interval width,
                // not from the timestamp itself.
                val position = Offset(
                    x = index * spacePerInterval.width + offset.x,
                    y = size.height - padding.y + offset.y
                )

                drawRotatedText(
                    text = text,
                    startX = position.x,
                    startY = position.y,
                    angle = angle,
                    textColor = textColor
                )
            }
        }

        /**
         * Writes numeric labels down the right edge, from yMin at the bottom in equal steps of
         * (yMax − yMin) / segments.y.
         */
        private fun DrawScope.drawAxisLabelY(
            size: Size,
            padding: Offset,
            numberOfIntervals: Offset,
            yMax: Double,
            yMin: Double
        ) {
            val spacePerInterval = calculateSpacePerInterval(size, padding, numberOfIntervals)

            var step = (yMax - yMin) / numberOfIntervals.y
            // With a flat or inverted range the step falls back to yMax − yMin, so the labels then
            // sit at the same or decreasing values.
            if (step <= 0.0) {
                step = yMax - yMin
            }

            // Exactly six labels are drawn whatever numberOfIntervals.y is. Each label is placed
            // at i times the interval height.
            for (i in 0 until 6) {
                val value = yMin + i * step

                val text: String

                // Values below 1 in magnitude are shown unscaled with at most one decimal. For
                // example, 0.5 gives "0.5", and 0.04 rounds to "0.0" and is then cut to "0".
                if (abs(value) < 1.0) {
                    text = when {
                        value == 0.0 -> "%.0f".format(value)
                        value % 1 == 0.0 -> "%.1f".format(value)
                        else -> {
                            val rounded = "%.1f".format(Locale.ROOT, value)
                            val decimalPart = rounded.substringAfter('.').toIntOrNull()
                            when {
                                rounded.contains('.') && decimalPart == 0 -> rounded.substringBefore('.')
                                else -> rounded.replace(Regex("0*$"), "")
                            }
                        }
                    }
                } else {
                    // Larger values go through the scaled extension, which yields a number and a
                    // suffix that is appended to the text. A whole scaled value keeps one decimal,
                    // as in "5.0". A fractional one is rounded to one decimal, and a zero decimal
                    // is dropped, so 2.04 becomes "2".
                    val (scaledValue, suffix) = value.scaled

                    text = when {
                        scaledValue == 0.0 -> "%.0f".format(scaledValue) + suffix
                        scaledValue % 1 == 0.0 -> "%.1f".format(Locale.ROOT, scaledValue) + suffix
                        else -> {
                            val rounded = "%.1f".format(Locale.ROOT, scaledValue)
                            val decimalPart = rounded.substringAfter('.').toIntOrNull()
                            when {
                                rounded.contains('.') && decimalPart == 0 -> rounded.substringBefore('.') + suffix
                                else -> rounded.replace(Regex("0*$"), "") + suffix
                            }
                        }
                    }
                }

                // Anchored at the canvas's right edge; alignment 3 right-aligns the text to it and
                // puts the text's top at the tick height.
                val position = Offset(
                    x = size.width,
                    y = size.height - padding.y - i * spacePerInterval.height
                )

                drawText(
                    text = text,
                    x = position.x,
                    y = position.y,
                    color = UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.8F),
                    alignment = 3,
                    fontSize = 12.sp
                )
            }
        }

        /**
         * Draws text whose baseline starts at (startX, startY), turned by angle degrees about that
         * point. The draw-context size is restored afterwards alongside the canvas state.
         */
        private fun DrawScope.drawRotatedText(text: String, startX: Float, startY: Float, angle: Float, textColor: Color) {
            val canvas = drawContext.canvas
            val initialSize = drawContext.size

            canvas.save()
            // Translating first makes the rotation pivot on the text start, since the pivot is the
            // new origin.
            drawContext.transform.translate(startX, startY)
            drawContext.transform.rotate(degrees = angle, pivot = Offset.Zero)

            val nativePaint = android.graphics.Paint().apply {
                color = textColor.toArgb()
                textSize = 12.sp.toPx()
                isAntiAlias = true
            }

            drawContext.canvas.nativeCanvas.drawText(
                text,
                0f,
                0f,
                nativePaint
            )

            drawContext.canvas.restore()
            drawContext.size = initialSize
        }

        /**
         * Draws text with its left edge and baseline at (x, y) unless alignment shifts it. Modes 1
         * and 3 put the text's top at y, and modes 2 and 4 put its bottom at y. Modes 3 and 4 also
         * right-align it to x.
         */
        public fun DrawScope.drawText(
            text: String,
            x: Float,
            y: Float,
            color: Color,
            alignment: Int = 0,
            maxX: Float? = null,
            maxY: Float? = null,
            fontSize: TextUnit = 16.sp
        ) {
            val textStyle = TextStyle(color = color, fontSize = fontSize, fontWeight = FontWeight.Normal)
            val paint = Paint().apply {
                this.color = textStyle.color.toArgb()
                this.textSize = textStyle.fontSize.toPx()
                isAntiAlias = true
            }

            val textWidth = paint.measureText(text)
            val fm = paint.fontMetrics

            var startX = x
            var startY = y

            if (alignment == 3 || alignment == 4) {
                startX -= textWidth
            }

            // fontMetrics ascent is negative, so y − ascent moves the baseline down until the top
            // of the glyphs sits at y.
            startY = when (alignment) {
                1 -> y - fm.ascent
                2 -> y - fm.bottom
                3 -> y - fm.ascent
                4 -> y - fm.bottom
                else -> y
            }

            // Text that would run past maxX is moved left to end 5 px before it.
            if (maxX != null) {
                if (startX + textWidth > maxX) {
                    startX = maxX - textWidth - 5
                }
            }

            // A baseline below maxY is lifted to 5 px above maxY.
            if (maxY != null) {
                if (startY > maxY) {
                    startY = maxY - 5
                }
            }

            drawContext.canvas.nativeCanvas.drawText(text, startX, startY, paint)
        }

        /**
         * Draws the bitmap at 70% size with its top-left corner 20 px left of x and at y. A scaled
         * copy is created on every call.
         */
        private fun DrawScope.drawIcon(
            bitmap: Bitmap,
            x: Float,
            y: Float,
        ) {
            val canvas = drawContext.canvas
            val initialSize = drawContext.size

            canvas.save()
            drawContext.transform.translate(x - 20, y)
            // A rotation of 0 degrees leaves the translated canvas unchanged.
            drawContext.transform.rotate(degrees = 0f, pivot = Offset.Zero)

            val matrix = Matrix().apply { setScale(0.7f, 0.7f) }
            val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

            drawContext.canvas.nativeCanvas.drawBitmap(scaledBitmap, 0f, 0f, null)

            drawContext.canvas.restore()
            drawContext.size = initialSize
        }

        /**
         * Interval counts below 1 are treated as 1, so the division never uses zero or a negative
         * count. For example, a width of 1000 with padding.x 100 and 6 intervals gives 150 per
         * interval.
         */
        private fun calculateSpacePerInterval(size: Size, padding: Offset, numberOfIntervals: Offset): Size {
            val numberOfIntervalsXUnwrapped = if (numberOfIntervals.x < 1f) 1f else numberOfIntervals.x
            val numberOfIntervalsYUnwrapped = if (numberOfIntervals.y < 1f) 1f else numberOfIntervals.y

            return Size(
                width = (size.width - padding.x) / numberOfIntervalsXUnwrapped,
                height = (size.height - padding.y) / numberOfIntervalsYUnwrapped
            )
        }

        /**
         * Rasterises the drawable at its intrinsic size and tints it. It returns null if no
         * drawable comes back.
         */
        private fun getBitmapFromResource(context: Context, resId: Int): Bitmap? {
            val drawable: AndroidDrawable = context.resources.getDrawable(resId, context.theme)
                ?: return null

            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )

            val canvas = AndroidCanvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            val paint = android.graphics.Paint()
            // SRC_IN applied through the saved layer keeps the drawable's alpha shape and replaces
            // every visible pixel with the fixed color parsed from the hex string.
            val filter = PorterDuffColorFilter(android.graphics.Color.parseColor("#FFA500"), PorterDuff.Mode.SRC_IN)
            paint.colorFilter = filter
            canvas.saveLayer(null, paint)
            drawable.draw(canvas)
            canvas.restore()

            return bitmap
        }

        /**
         * Lists floats from range.start, adding step while the value stays within the range end.
         * For example, 0..600 with a step of 150 gives 0, 150, 300, 450 and 600.
         */
        private fun step(range: ClosedFloatingPointRange<Float>, step: Float): List<Float> {
            return generateSequence(range.start) { previous -> previous + step }
                .takeWhile { it <= range.endInclusive }
                .toList()
        }
    }
}
