/*
 * Draws a chart's dashed grid, its axes and their labels onto a Compose DrawScope, and pads a
 * field pack's extreme values into upper and lower bounds for the y axis. The plot area is the
 * canvas minus spacing.x on the right and spacing.y at the bottom. The x axis runs along the
 * plot's bottom edge and the y axis along its right edge, and the labels fill those two margins.
 * drawGrids, drawAxisX and drawAxisY all take the same size, spacing and segments and pass them to
 * calculateSpacePerInterval, so grid lines and labels land on the same pixel steps.
 * calculateUpperValue and calculateLowerValue return Doubles in the form drawAxisY takes as
 * upperValue and lowerValue.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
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

@Suppress("LocalVariableName", "SameParameterValue", "NULL_ACCESS_OF_TYPE_PARAMETER")
class UbiChartCanvasPainter {
  sealed class CrossHair {
    data object None : CrossHair()
    data object Aim : CrossHair()
  }

  data class Boundary(
      val upper: Double?,
      val lower: Double?,
  ) {
    companion object {
      /**
       * Both bounds are null; because it is declared var, the shared instance itself can be
       * reassigned.
       */
      var Auto = Boundary(upper = null, lower = null)
    }
  }

  companion object {
    /**
     * Vertical padding added beyond the data: a fixed 0.5 when the range is under 5/3, otherwise
     * 30% of the range, so the two cases meet at 0.5. For example, a range of 10 gives 3.0 and a
     * range of 1 gives 0.5.
     */
    private fun calculateAxisSpacingY(fieldPack: UbiChannelFeedsFieldPack?) =
        calculateAxisLengthY(fieldPack)
            .let { if (it < (5.0 / 3)) 0.5 else it * 0.3 }

    /**
     * Returns 0.0 when either extreme is missing or NaN, which makes the padding fall back to 0.5.
     */
    private fun calculateAxisLengthY(fieldPack: UbiChannelFeedsFieldPack?): Double {
      val min = fieldPack?.minMinimumValue
      val max = fieldPack?.maxMaximumValue
      return if (min == null || max == null || min.isNaN() || max.isNaN()) {
        0.0
      } else {
        abs(max - min)
      }
    }

    /**
     * 计算图表上方刻度（上限值）
     */
    fun calculateUpperValue(fieldPack: UbiChannelFeedsFieldPack?): Double {
      val field = fieldPack?.field
      val max = fieldPack?.maxMaximumValue
      if (max == null || max.isNaN() || field == null) return 0.0
      val spacing_y = calculateAxisSpacingY(fieldPack)
      // The padding is added in raw units before the field's unit transform, and the result is
      // rounded up. For example, with max 10, min 0 and an identity transform, this gives ceil(10
      // + 3) = 13. When max is exactly 0 and min is a different number, or when sameSignWith(max)
      // fails, the upper bound becomes 0.0, so an all-negative series tops out at zero.
      return ceil(field.unit.transformValue(max + spacing_y)).run {
        val min = fieldPack?.minMinimumValue
        // 最大值为 0 且最小值与其不同时取 0
        if ((min == null || min.isNaN() || min == max || max != 0.0) && sameSignWith(max)) this
        else 0.0
      }
    }

    /**
     * 计算图表下方刻度（下限值）
     */
    fun calculateLowerValue(fieldPack: UbiChannelFeedsFieldPack?): Double {
      val field = fieldPack?.field
      val min = fieldPack?.minMinimumValue
      if (min == null || min.isNaN() || field == null) return 0.0
      val spacing_y = calculateAxisSpacingY(fieldPack)
      // Mirrors calculateUpperValue: subtract the padding, transform, then round down. When min is
      // exactly 0 and max differs, or when sameSignWith(min) fails, the result becomes 0.0, so the
      // axis does not dip below zero for non-negative data.
      return floor(field.unit.transformValue(min - spacing_y)).run {
        val max = fieldPack?.maxMaximumValue
        // 最小值为 0 且最大值与其不同时取 0
        if ((max == null || max.isNaN() || min == max || min != 0.0) && sameSignWith(min)) this
        else 0.0
      }
    }

    /**
     * 绘制图表网格线
     */
    fun DrawScope.drawGrids(context: Context, size: Size, spacing: Offset, segments: Offset) {
      // Gives the pixel width and height of one segment, shared with the label code so lines and
      // labels align.
      val spacePerInterval = calculateSpacePerInterval(size, spacing, segments)

      // 绘制x轴网格线
      val stepsX = step(0f..size.width - spacing.x, spacePerInterval.width)
      for ((index, it) in stepsX.withIndex()) {
        if (index == 0 || index == stepsX.size - 1)
            continue
        val path = Path()
        path.moveTo(it + 0f, size.height - spacing.y)
        path.lineTo(it + 0f, 0f)
        // Each grid line uses the muted colour at half alpha, 1 dp wide, dashed 3 dp on and 6 dp
        // off.
        drawPath(
            path = path,
            color =
                Color(ContextCompat.getColor(context, R.color.melroRioMutedColor)).copy(alpha = 0.5f),
            style =
                Stroke(
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 6.dp.toPx()), 0f),
                ),
        )
      }

      // 绘制y轴网格线
      for (it in step(0f..size.height - spacing.y, spacePerInterval.height)) {
        val path = Path()
        path.moveTo(0f, (size.height - spacing.y) - it)
        path.lineTo(size.width - spacing.x, (size.height - spacing.y) - it)
        drawPath(
            path = path,
            color =
                Color(ContextCompat.getColor(context, R.color.melroRioMutedColor)).copy(alpha = 0.5f),
            style =
                Stroke(
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 6.dp.toPx()), 0f),
                ),
        )
      }
    }

    fun DrawScope.drawAxisX(
        context: Context,
        size: Size,
        spacing: Offset,
        segments: Offset,
        xBegin: Date,
        xEnd: Date,
        timezone: UbiTimezone,
    ) {
      // The axis line is drawn before its labels.
      drawAxisLineX(context, size, spacing)
      drawAxisLabelX(context, size, spacing, segments, xBegin, xEnd, timezone)
    }

    fun DrawScope.drawAxisY(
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
     * A solid 2 dp line across the bottom of the plot area, from the left edge to the y axis.
     */
    private fun DrawScope.drawAxisLineX(context: Context, size: Size, spacing: Offset) {
      val style = Stroke(cap = StrokeCap.Round, join = StrokeJoin.Round, width = 2.dp.toPx())

      Path()
          .apply {
            moveTo(0f, size.height - spacing.y)
            lineTo(size.width - spacing.x, size.height - spacing.y)
          }
          .run {
            drawPath(
                path = this,
                color = Color(ContextCompat.getColor(context, R.color.melroRioMutedColor)),
                style = style,
            )
          }
    }

    /**
     * A vertical 2 dp line at the right edge of the plot, so the y labels sit to its right in the
     * spacing.x margin.
     */
    private fun DrawScope.drawAxisLineY(context: Context, size: Size, spacing: Offset) {
      val style = Stroke(cap = StrokeCap.Round, join = StrokeJoin.Round, width = 2.dp.toPx())

      Path()
          .apply {
            moveTo(size.width - spacing.x, size.height - spacing.y)
            lineTo(size.width - spacing.x, 0f)
          }
          .run {
            drawPath(
                path = this,
                color = Color(ContextCompat.getColor(context, R.color.melroRioMutedColor)),
                style = style,
            )
          }
    }

    private fun DrawScope.drawAxisLabelX(
        context: Context,
        size: Size,
        spacing: Offset,
        segments: Offset,
        xBegin: Date,
        xEnd: Date,
        timezone: UbiTimezone,
    ) {
      val spacePerInterval = calculateSpacePerInterval(size, spacing, segments)

      // Milliseconds are truncated to whole seconds, so any sub-second part of either bound is
      // dropped.
      val secStart = xBegin.time / 1000L
      val secEnd = xEnd.time / 1000L
      // Whole seconds per label, using the integer part of segments.x; if the span is shorter than
      // that count, the whole span becomes one step, and a zero span a step of 1 s. Example:
      // 86400 s over 6 segments gives a label every 14400 s.
      val secInterval =
          (secEnd - secStart).run {
            if (this / segments.x.toInt() > 0) this / segments.x.toInt() else maxOf(this, 1L)
          }

      (secStart..secEnd step secInterval).forEachIndexed { index, value ->
        Date(value * 1000).let {
          // Each label is placed by its index times the segment width, not by its timestamp. For
          // example, a 5 s span over 6 segments gives an interval of 5 and two labels, at x = 0
          // and at one segment width.
          val labelTextColor: Color
          val labelText: String
          val timeTextOffset: Offset
          val angle: Float

          // Only a label falling exactly on midnight in the chart's timezone counts as a day
          // boundary. It gets a blue month-day label, drawn flat and lower, plus an icon; every
          // other label is an HH:mm time tilted 15 degrees.
          if (it == it.startOfDay(timezone.toTimeZone())) {
            labelTextColor =
                context.getColor(R.color.melroRioBlueColor).run { Color(this).copy(alpha = 0.8f) }
            labelText = it.ubiFormatMMDD(context, timezone.toTimeZone())

            timeTextOffset = Offset(45f, 55f)
            angle = 0f

            // The icon bitmap is rebuilt and tinted on every midnight label; when the drawable
            // resolves to null, only the text is drawn.
            val bitmap = getBitmapFromResource(context, R.drawable.sun_haze)
            bitmap?.let {
              drawIcon(
                  bitmap = bitmap,
                  x = index * spacePerInterval.width,
                  y = (size.height - spacing.y) + 25f,
              )
            }
          } else {
            labelText = it.ubiFormatHHmm(timezone.toTimeZone())
            labelTextColor = UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.8f)

            timeTextOffset = Offset(6f, 35f)
            angle = 15f
          }
          drawRotatedText(
              text = labelText,
              x = index * spacePerInterval.width + timeTextOffset.x,
              y = (size.height - spacing.y) + timeTextOffset.y,
              angle = angle,
              textColor = labelTextColor,
          )
        }
      }
    }

    private fun DrawScope.drawAxisLabelY(
        size: Size,
        spacing: Offset,
        segments: Offset,
        upperValue: Double,
        lowerValue: Double,
    ) {
      val spacePerInterval = calculateSpacePerInterval(size, spacing, segments)

      // Divides the span into per-segment steps. When upper is not above lower, the interval is
      // not positive and the whole difference is kept as the step. For example, upper 13, lower 0
      // and segments.y 5 give labels 0, 2.6, 5.2, 7.8, 10.4 and 13.
      var intervalValue = upperValue - lowerValue
      val interval = intervalValue / segments.y
      if (!(interval <= 0)) intervalValue = interval

      // Exactly six labels are drawn whatever segments.y is, each placed at a multiple of
      // spacePerInterval.height above the plot bottom.
      repeat(6) {
        val labelValue = lowerValue + (it * intervalValue)
        val labelText =
            when {
              // Values with magnitude below 1 are formatted directly with no unit suffix. For
              // example, 0.04 formats as "0.0" and is cut to "0", and 0.96 becomes "1.0" and then
              // "1".
              abs(labelValue) < 1 ->
                  labelValue.run {
                    when {
                      this == 0.0 -> String.format("%.0f", this)
                      this % 1 == 0.0 -> String.format("%.1f", labelValue)
                      else ->
                          String.format(Locale.ROOT, "%.1f", labelValue).run {
                            if (contains('.') && substringAfter('.').toIntOrNull() == 0)
                                substringBefore('.') // "0.0" 转 "0"
                            else replace("0*$".toRegex(), "") // "0.10" -> "0.1"
                          }
                    }
                  }
              else ->
                  labelValue.scaled.let { (basicValue: Double, unit: String) ->
                    basicValue
                        .run {
                          when {
                            this == 0.0 -> String.format("%.0f", this)
                            this % 1 == 0.0 -> String.format(Locale.ROOT, "%.1f", this)
                            else ->
                                String.format(Locale.ROOT, "%.1f", this).run {
                                  if (contains('.') && substringAfter('.').toIntOrNull() == 0)
                                      substringBefore('.') // "0.0" 转 "0"
                                  else replace("0*$".toRegex(), "") // "0.10" -> "0.1"
                                }
                          }
                        }
                        .plus(unit)
                  }
            }
        // Uses alignment 3 at x = size.width, so the text's right edge meets the canvas edge and
        // its top sits on the grid line's height, hanging just below it.
        Offset(
                x = size.width,
                y = size.height - spacing.y - spacePerInterval.height * it,
            )
            .let { (x, y) ->
              drawText(
                  text = labelText,
                  x = x,
                  y = y,
                  color = UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.8f),
                  alignment = 3,
                  fontSize = 12.sp,
              )
            }
      }
    }

    /**
     * Moves the origin to (x, y), rotates around that point and draws at the new origin, so the
     * text baseline starts at (x, y) and tilts by angle. Saving and restoring the canvas and size
     * keeps the transform from leaking into later drawing.
     */
    private fun DrawScope.drawRotatedText(
        text: String,
        x: Float,
        y: Float,
        angle: Float,
        textColor: Color,
    ) {
      val oldSize = drawContext.size
      drawContext.canvas.save()
      drawContext.transform.translate(left = x, top = y)
      drawContext.transform.rotate(degrees = angle, pivot = Offset.Zero)
      drawContext.canvas.apply {
        val newPaint =
            Paint().apply {
              color = textColor.toArgb()
              textSize = 12.sp.toPx()
              isAntiAlias = true
            }
        nativeCanvas.drawText(text, 0f, 0f, newPaint)
      }
      drawContext.canvas.restore()
      drawContext.size = oldSize
    }

    /**
     * With the default alignment 0, y is the baseline and x the left edge. A right alignment (3 or
     * 4) shifts x left by the measured width.
     */
    fun DrawScope.drawText(
        text: String,
        x: Float,
        y: Float,
        color: Color,
        alignment: Int = 0,
        maxX: Float? = null,
        maxY: Float? = null,
        fontSize: TextUnit = 16.sp,
    ) {
      val textStyle =
          TextStyle(
              color = color,
              fontSize = fontSize,
              fontWeight = FontWeight.Normal,
          )
      val paint =
          Paint().apply {
            this.color = textStyle.color.toArgb()
            this.textSize = textStyle.fontSize.toPx()
            this.isAntiAlias = true
          }
      val textWidth = paint.measureText(text)
      val fontMetrics = paint.fontMetrics
      var newY = y
      var newX = x
      // 对齐方式：1、3 顶部对齐，2、4 底部对齐；3、4 右对齐
      if (alignment == 3 || alignment == 4) {
        newX -= textWidth // 右对齐 -> 右端点左移
      }
      when (alignment) {
        // 基线都要向上的参数 - 负距离
        1,
        3 -> newY -= fontMetrics.ascent
        // Font ascent is negative, so for 1 and 3 subtracting it moves the baseline down until the
        // text's top touches y. Bottom is positive, so for 2 and 4 the baseline moves up until the
        // lowest descent touches y.
        2,
        4 -> newY -= fontMetrics.bottom
      }
      // Text whose right end would pass maxX is moved to end 5 px before it. The maxY check
      // compares the baseline, not the text's bottom.
      if (maxX != null && newX + textWidth > maxX) {
        newX = maxX - textWidth - 5
      }
      if (maxY != null && newY > maxY) {
        newY = maxY - 5
      }
      drawContext.canvas.apply {
        nativeCanvas.drawText(
            text,
            newX,
            newY,
            paint,
        )
      }
    }

    /**
     * Scales the bitmap to 70% into a new bitmap on each call and draws its top-left corner at (x
     * - 20, y). The zero-degree rotation leaves the drawing unchanged.
     */
    private fun DrawScope.drawIcon(
        bitmap: Bitmap,
        x: Float,
        y: Float,
    ) {
      val oldSize = drawContext.size
      drawContext.canvas.save()
      drawContext.transform.translate(left = x - 20, top = y)
      drawContext.transform.rotate(degrees = 0F, pivot = Offset.Zero)
      drawContext.canvas.apply {
        val matrix = Matrix().apply { setScale(0.7F, 0.7F) }
        val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        nativeCanvas.drawBitmap(scaledBitmap, 0f, 0f, null)
      }
      drawContext.canvas.restore()
      drawContext.size = oldSize
    }

    /**
     * Segment counts below 1 are treated as 1, so the divisor is never zero or negative. For
     * example, segments.y of 0 gives one interval spanning the full plot height.
     */
    private fun calculateSpacePerInterval(size: Size, spacing: Offset, segments: Offset): Size {
      val segmentX = if (segments.x < 1) 1f else segments.x
      val segmentY = if (segments.y < 1) 1f else segments.y
      return Size(
          (size.width - spacing.x) / segmentX,
          (size.height - spacing.y) / segmentY,
      )
    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB_8888 bitmap. The drawing goes
     * through a layer whose paint uses an SRC_IN colour filter, so every opaque pixel takes the
     * fixed colour while its alpha is kept.
     */
    private fun getBitmapFromResource(context: Context, resourceId: Int): Bitmap? {
      val drawable = context.resources.getDrawable(resourceId, context.theme) ?: return null

      val bitmap = Bitmap.createBitmap(
          drawable.intrinsicWidth,
          drawable.intrinsicHeight,
          Bitmap.Config.ARGB_8888)

      val canvas = android.graphics.Canvas(bitmap)
      drawable.apply {
        setBounds(0, 0, canvas.width, canvas.height)
        val paint = Paint().apply {
          colorFilter = PorterDuffColorFilter(android.graphics.Color.parseColor("#FFA500"), PorterDuff.Mode.SRC_IN)
        }
        canvas.saveLayer(null, paint)
        draw(canvas)
        canvas.restore()
      }
      return bitmap
    }

    /**
     * Collects start, start + increment and so on while the value is at most endInclusive; the end
     * is included only if accumulated float additions reach it. For example, the range 0..540 with
     * increment 90 yields seven values.
     */
    private fun step(
        range: ClosedFloatingPointRange<Float>,
        increment: Float,
    ): List<Float> {
      val ret = mutableListOf<Float>()
      var currentValue = range.start
      val endInclusive: Float = range.endInclusive
      while (currentValue <= endInclusive) {
        ret.add(currentValue)
        currentValue += increment
      }
      return ret
    }
  }
}
