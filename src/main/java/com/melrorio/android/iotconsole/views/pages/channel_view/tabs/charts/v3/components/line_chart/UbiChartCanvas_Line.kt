/*
 * Draws the layers of a time-series line chart on a Compose DrawScope: rule threshold areas, the
 * data line, a min/max band with max/min marker lines, and a shaded, striped region after the last
 * feed. Every layer maps points the same way. x is (seconds since xBegin) / (xEnd − xBegin in
 * seconds) times the plot width, and y is plot height minus (value − lowerValue) / (upperValue −
 * lowerValue) times plot height. The plot area is the given size minus spacing, or the given size
 * itself in drawRulesArea. upperValue and lowerValue compute the value range that callers pass
 * into these functions. drawMainGraph draws the band and marks itself when statistics are visible.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.line_chart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.asValueWithPreferencesAndField
import com.melrorio.android.iotconsole.entities.rule.computedLabel
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas.UbiChartCanvasPainter
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Returns the top of the value range: an explicit boundary is rounded up to a whole number (for
 * example 97.2 becomes 98.0), otherwise the painter computes it from the field pack's data.
 */
fun upperValue(boundary: UbiChartCanvasPainter.Boundary, fieldPack: UbiChannelFeedsFieldPack): Double {
    if (boundary.upper != null) {
        return ceil(boundary.upper!!);
    } else {
        return UbiChartCanvasPainter.calculateUpperValue(fieldPack)
    }
}

/**
 * Returns the bottom of the value range: an explicit boundary is rounded down (for example −3.4
 * becomes −4.0), otherwise the painter computes it from the field pack. Only the explicit value is
 * rounded here.
 */
fun lowerValue(boundary: UbiChartCanvasPainter.Boundary, fieldPack: UbiChannelFeedsFieldPack): Double {
    if (boundary.lower != null) {
        return floor(boundary.lower!!);
    } else {
        return UbiChartCanvasPainter.calculateLowerValue(fieldPack)
    }
}


/**
 * Shades the region each comparison rule covers, starting at the rule's creation time and
 * extending to the right edge of the given size. It labels the region at that right edge. The
 * rule's threshold and creation time are both clamped into the 0–1 range, so a region never leaves
 * the area. Rules with no condition, and criteria other than LT, LE, GT or GE, are skipped. It
 * throws when the time window or the value range is empty.
 */
fun DrawScope.drawRulesArea(
    context: Context,
    max: Size,
    spacing: Offset,
    size: Offset,
    fieldRules: List<UbiChannelRule>,
    field: UbiChannelField,
    xBegin: Date,
    xEnd: Date,
    upperValue: Double,
    lowerValue: Double
) {
    // Times are compared in whole seconds, so milliseconds are dropped before the x ratio is
    // computed.
    val xStartSec = xBegin.time / 1000
    val xEndSec = xEnd.time / 1000
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    if (upperValue == lowerValue) {
        throw UbiError.UnexpectedWithMessage("upper should larger than lower")
    }
    for (rule in fieldRules) {
        // A rule with no creation time is treated as created at time 0, which clamps its x ratio
        // to 0 when the window starts later, so it is shaded from the left edge.
        val createdAtSec = (rule.createdAt?.time ?: 0L) / 1000
        // For a window of 0–100 s, a rule created at 40 s gives 0.4, one created at 150 s clamps
        // to 1.0 (a zero-width region) and one created before the window clamps to 0.0.
        val xRatio = max(min((createdAtSec - xStartSec).toFloat() / (xEndSec - xStartSec).toFloat(), 1.0f), 0.0f)
        val xPos = size.x * xRatio
        // The region's x start is computed before the condition check, but a rule without a
        // condition is dropped here, before anything is drawn.
        val condition = rule.ruleCondition ?: continue
        val value = condition.asValueWithPreferencesAndField(field).toDouble()
        val yRatio = max(min((value - lowerValue).toFloat() / (upperValue - lowerValue).toFloat(), 1.0f), 0.0f)
        val yPos = size.y * yRatio
        val compute: List<Float>;
        val isUp: Boolean;
        val criteria = rule.criteria;
        // Each list holds left, top, width and height. Example: size.y = 200, range 0–100,
        // threshold 25 gives yPos = 50, so an LT/LE rectangle starts at top 150 with height 50 and
        // reaches the bottom.
        if (criteria == UbiChannelRuleCriteria.LT || criteria == UbiChannelRuleCriteria.LE) {
            compute = listOf(
                xPos,
                size.y - yPos,
                size.x - xPos,
                yPos
            )
            // Area below the threshold
            isUp = false
        } else if (criteria == UbiChannelRuleCriteria.GT || criteria == UbiChannelRuleCriteria.GE) {
            // Using the same numbers, a GT/GE rectangle starts at the top (0) with height 150 and
            // ends at the threshold line. The height is zero when the threshold is at or above
            // upperValue.
            compute = listOf(
                xPos,
                0.0f,
                size.x - xPos,
                size.y - yPos
            )
            // Area above the threshold
            isUp = true
        } else {
            // Other criteria (for example equality) have no area to shade.
            continue
        }

        // For GT/GE the top is always 0, so this test only skips an upward region whose height is
        // 0, meaning a threshold at the top. Downward regions are always drawn, even with zero
        // height.
        if (!isUp || compute[1] != compute[3]) {
            drawRect(if (isUp) Color(context.getColor(R.color.colorArrowUp)).copy(alpha = 0.15f) else Color(context.getColor(R.color.colorArrowDown)).copy(alpha = 0.15f), Offset(compute[0], compute[1]), Size(compute[2], compute[3]));
            with(UbiChartCanvasPainter) {
                // The label sits at the right edge (left + width). Its y is the rectangle's top
                // when that is non-zero. When the top is 0, an upward region uses its height,
                // which is the threshold line, and a downward region stays at 0.
                drawText(
                    rule.computedLabel(context),
                    compute[0] + compute[2],
                    if (compute[1] != 0.0f) compute[1] else {
                        if (isUp) compute[3] else compute[1]
                    },
                    color = UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.7f),
                    alignment = if (isUp) 4 else 3,
                    maxX = max.width - spacing.x,
                    maxY = max.height - spacing.y,
                )
            }
        }
    }
}


// Shades the part of the chart after the last feed and covers it with stripes.
fun DrawScope.drawTruncated(
    context: Context,
    size: Size,
    spacing: Offset,
    fieldFeeds: List<UbiChannelFeedsFeed>,
    xBegin: Date,
    xEnd: Date
) {
    // The shade color is read from resources on each call.
    val colorBase = Color(ContextCompat.getColor(context, R.color.melroRioBlueColor))
    val xStartSec = xBegin.time / 1000
    val xEndSec = xEnd.time / 1000
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    // The last element of the list is taken as the end of the data, so the list is expected to be
    // in time order. With no feeds nothing is drawn.
    val lastIndex = fieldFeeds.lastOrNull()
    if (lastIndex != null) {
        // Example: window 0–100 s with the last feed at 75 s gives 0.75, so on a 400 px plot the
        // shaded part starts at x = 300.
        val thresholdX = ((lastIndex.createdAt.time / 1000 - xStartSec).toFloat() / (xEndSec - xStartSec).toFloat())
        var thresholdPos = (size.width - spacing.x) * thresholdX
        var thresholdYPos = size.height - spacing.y
        // A last feed after xEnd would give a ratio above 1, so the start is capped at the plot's
        // right edge, which leaves an empty region.
        thresholdPos = min(thresholdPos, size.width - spacing.x)
        thresholdYPos = min(thresholdYPos, size.height - spacing.y)
        val clipPath = Path();
        clipPath.addRect(Rect(
            left = thresholdPos,
            top = 0.0f,
            right = size.width - spacing.x,
            bottom = thresholdYPos - 0.0f
        ))
        // The fill is drawn inside a clip of the same rectangle, so it cannot spill outside the
        // region after the last feed.
        this.clipPath(clipPath) {
            val _path = Path();
            _path.addRect(Rect(
                left = thresholdPos,
                top = 0.0f,
                right = size.width - spacing.x,
                bottom = thresholdYPos - 0.0f
            ))

            drawPath(
                _path,
                color = colorBase.copy(alpha = 0.2f),
            )
        }
        //load image from resources
        val canvas = drawContext.canvas
        // The stripe image is decoded on each call. The non-null assertion below relies on this
        // decode succeeding.
        val bitmap: Bitmap? =
            BitmapFactory.decodeResource(context.getResources(), R.drawable.stripes);
        // The stripe bitmap must be at least one pixel wide. When the last feed sits at the right
        // edge, the width is 0, so the stripes are skipped.
        if ((size.width - spacing.x - thresholdPos).toInt() > 0) {
            // The tiled bitmap is exactly the region's size and is drawn at its top-left corner
            // (thresholdPos, 0), so the stripes cover only the shaded rectangle.
            canvas.nativeCanvas.drawBitmap(createTiledBitmap(bitmap!!, size.width - spacing.x - thresholdPos, thresholdYPos),
                thresholdPos,
                0f,
                null)
        }
    }
}


// Repeats the original bitmap until the requested size is filled.
fun createTiledBitmap(original: Bitmap, newWidth: Float, newHeight:Float): Bitmap {
    // The fractional size is truncated to whole pixels, and Bitmap.createBitmap requires both
    // dimensions to be at least 1.
    val result = Bitmap.createBitmap(newWidth.toInt(), newHeight.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    val originalWidth = original.width.toFloat()
    val originalHeight = original.height.toFloat()
    var x = 0f
    // Tiles are placed on a grid from (0, 0). Example: a 10 px tile and width 25 place tiles at x
    // 0, 10 and 20, and the bitmap's bounds cut the last tile to 5 px.
    while (x < newWidth) {
        var y = 0f
        while (y < newHeight) {
            canvas.drawBitmap(original, x, y, null)
            y += originalHeight
        }
        x += originalWidth
    }
    return result
}


/**
 * Builds one polyline through the feeds in list order and strokes it in green, clipped to the plot
 * area. When statisticsVisible is set, it then paints the min/max band and marker lines over the
 * line. It throws when xBegin equals xEnd.
 */
fun DrawScope.drawMainGraph(
    context: Context,
    size: Size,
    spacing: Offset,
    fieldPack: UbiChannelFeedsFieldPack,
    fieldFeeds: List<UbiChannelFeedsFeed>,
    field: UbiChannelField,
    xBegin: Date,
    xEnd: Date,
    upperValue: Double,
    lowerValue: Double,
    baseColor: Color,
    statisticsVisible: Boolean,
) {
    val colorBackground = baseColor.copy(alpha = 0.25f)
    val drawStyleStroke = Stroke(
        width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round
    )
    val path = Path()
    val xStartSec = xBegin.time / 1000
    val xEndSec = xEnd.time / 1000
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    for ((i, feed) in fieldFeeds.withIndex()) {
        // The raw feed value is used here. Example: range 0–100 with value 25 gives 0.25.
        val yRatio = ((feed.value - lowerValue) / (upperValue - lowerValue))
        val xRatio = ((feed.createdAt.time / 1000 - xStartSec).toFloat() / (xEndSec - xStartSec).toFloat())
        val yPos = ((size.height - spacing.y) * yRatio).toFloat()
        var xPos = (size.width - spacing.x) * xRatio
        // Canvas y grows downward, so the position is flipped. With a plot height of 280, a ratio
        // of 0.25 gives yPos 70, drawn at y = 210.
        var yPosInvert = size.height - spacing.y - yPos
        // Only overshoot to the right and below the bottom is capped here. Points before xBegin or
        // above upperValue are left out of range for the clip below to hide.
        if (xPos > size.width - spacing.x) {
            xPos = size.width - spacing.x
        }
        if (yPosInvert > size.height - spacing.y) {
            yPosInvert = size.height - spacing.y
        }

        // The first feed starts the path, and each later feed adds a segment from the previous
        // one.
        if (i == 0) {
            path.moveTo(xPos, yPosInvert)
        } else {
            path.lineTo(xPos, yPosInvert)
        }
    }

    // The clip hides any part of the line outside the plot, such as spikes above upperValue.
    clipRect(
        left = 0f,
        top = 0.0f,
        right = size.width - spacing.x,
        bottom = size.height - spacing.y
    ) {
        drawPath(path, style = drawStyleStroke, color = Color(ContextCompat.getColor(context, R.color.melroRioGreenColor)))
    }

    if (statisticsVisible) {
        drawMaxMinArea(size, spacing, fieldFeeds, xBegin, xEnd, upperValue, lowerValue, colorBackground)
        drawMaxMinMark(context, size, spacing, fieldPack, field, xBegin, xEnd, upperValue, lowerValue)
    }
}

@Throws(UbiError.InvalidParams::class)
fun DrawScope.drawMaxMinArea(
    size: Size,
    spacing: Offset,
    fieldFeeds: List<UbiChannelFeedsFeed>,
    xBegin: Date,
    xEnd: Date,
    upperValue: Double,
    lowerValue: Double,
    color: Color
) {
    // For each feed, the band's top edge comes from its max value and its bottom edge from its min
    // value.
    val maxPts = arrayListOf<Offset>()
    val minPts = arrayListOf<Offset>()
    val xStartSec = xBegin.time / 1000
    val xEndSec = xEnd.time / 1000

    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    for (feed in fieldFeeds) {
        // Feeds without summary info add a zero-height point at their own value.
        val min = feed.summaryInfo?.min ?: feed.value
        val max = feed.summaryInfo?.max ?: feed.value
        val yMinRatio = ((min - lowerValue).toFloat() / (upperValue - lowerValue).toFloat())
        val yMaxRatio = ((max - lowerValue).toFloat() / (upperValue - lowerValue).toFloat())
        val xRatio = ((feed.createdAt.time / 1000 - xStartSec).toFloat() / (xEndSec - xStartSec).toFloat())
        val xPos = (size.width - spacing.x) * xRatio
        val yMinPos = size.height - spacing.y - (yMinRatio * (size.height - spacing.y))
        val yMaxPos = size.height - spacing.y - (yMaxRatio * (size.height - spacing.y))
        minPts += Offset(xPos, yMinPos)
        maxPts += Offset(xPos, yMaxPos)
    }
    // The polygon runs left to right along the max points, then right to left along the min
    // points, and the path is closed, so it encloses the band between min and max. With no feeds
    // the path is empty.
    val path = Path()
    (maxPts + minPts.reversed()).forEachIndexed { index, offset ->
        if (index == 0) {
            path.moveTo(offset.x, offset.y)
        }
        path.lineTo(offset.x, offset.y)
    }
    path.close()
    val canvas = this.drawContext.canvas
    // This clip covers the full size, including the spacing margins, so the band is not limited to
    // the plot area the way the main line is.
    val clipPath = Path();
    clipPath.addRect(Rect(
        left = 0F,
        top = 0F,
        right = size.width,
        bottom = size.height
    ))
    canvas.clipPath(clipPath)
    drawPath(path, style = Fill, color = color)
}

@Throws(UbiError.InvalidParams::class)
fun DrawScope.drawMaxMinMark(
    context: Context,
    size: Size,
    spacing: Offset,
    fieldPack: UbiChannelFeedsFieldPack,
    field: UbiChannelField,
    xBegin: Date,
    xEnd: Date,
    upperValue: Double,
    lowerValue: Double
) {
    val colorUp = Color(context.getColor(R.color.colorArrowUp));
    val colorDown = Color(context.getColor(R.color.colorArrowDown));
    val xStartSec = xBegin.time / 1000
    val xEndSec = xEnd.time / 1000

    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    // The immediately invoked lambda yields the screen position of the max feed, using its max
    // value (or plain value) passed through the field's unit transform. It is null when the pack
    // has no max feed.
    val upper: Offset? = {
        fieldPack.maxFeed?.let { max ->
            val sourceXRatio = ((max.createdAt.time / 1000 - xStartSec).toFloat() / (xEndSec - xStartSec).toFloat())
            val sourceYRatio = ((field.unit.transformValue(max.maxOrValue) - lowerValue).toFloat() / (upperValue - lowerValue).toFloat())
            Offset(
                x = (size.width - spacing.x) * sourceXRatio,
                y = (size.height - spacing.y) - ((size.height - spacing.y) * sourceYRatio)
            )
        }
    }()
    // The line is placed at the max feed's position, but the label text comes from
    // maxMaximumValue, so both must be present.
    if (upper != null && fieldPack.maxMaximumValue != null) {
        val label: String? = {
            fieldPack.maxMaximumValue?.let { max ->
                val maxValue = max.toDouble()
                field.unit.transformAndFormatValue(context = context, maxValue)
            }
        }()

        if (label != null) {
            val curvesPath = Path()
            // The marker line spans the full width, including the right margin, at the max feed's
            // y.
            curvesPath.moveTo(0.0f, upper.y)
            curvesPath.lineTo(size.width, upper.y)
            //draw line
            drawPath(curvesPath, style = Stroke(
                width = 1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
            ), color = Color(ContextCompat.getColor(context, R.color.colorArrowUp)))
            //draw text
            val x = min(max(upper.x, 0.0f), (size.width - spacing.x))
            // The label position is clamped into the plot area, so a max beyond the range is
            // labeled at an edge.
            val y1 = min(max(upper.y, 0.0f), (size.height - spacing.y));

            // A label clamped to the very top is moved down to y = 55 so that it is not drawn off
            // the top edge.
            var y = if (y1 == 0.0f) 55.0f else y1
            with(UbiChartCanvasPainter) {
                drawText(
                    label,
                    x,
                    y,
                    color = colorUp.copy(alpha = 0.8f),
                    alignment = 2
                )
            }
        }
    }
    // This mirrors the max mark using the min feed and its min value (or plain value). It is null
    // when the pack has no min feed.
    val lower: Offset? = {
        fieldPack.minFeed?.let { min ->
            val sourceXRatio = ((min.createdAt.time / 1000 - xStartSec).toFloat() / (xEndSec - xStartSec).toFloat())
            val sourceYRatio = ((field.unit.transformValue(min.minOrValue) - lowerValue).toFloat() / (upperValue - lowerValue).toFloat())
            Offset(
                x = (size.width - spacing.x) * sourceXRatio,
                y = (size.height - spacing.y) - ((size.height - spacing.y) * sourceYRatio)
            )
        }
    }()
    // The min mark is drawn only when there is both a min feed position and a minMinimumValue to
    // format.
    if (lower != null && fieldPack.minMinimumValue != null) {
        val label: String? = {
            fieldPack.minMinimumValue?.let { min ->
                val maxValue = min.toDouble()
                field.unit.transformAndFormatValue(context = context, maxValue)
            }
        }()
        if (label != null) {
            val curvesPath = Path()
            curvesPath.moveTo(0.0f, lower.y)
            curvesPath.lineTo(size.width, lower.y)
            //draw line

            drawPath(curvesPath, style = Stroke(
                width = 1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round
            ), color = Color(ContextCompat.getColor(context, R.color.colorArrowDown)))
            //draw text

            val x = min(max(lower.x, 0.0f), (size.width - spacing.x));
            val y1 = min(max(lower.y, 0.0f), (size.height - spacing.y));
            var y = y1
            with(UbiChartCanvasPainter) {
                // The label is drawn 2 px below the clamped line position and is bounded by the
                // plot area's width and height.
                drawText(
                    label,
                    x,
                    y + 2,
                    color = colorDown.copy(alpha = 0.8f),
                    alignment = 1,
                    maxX = size.width - spacing.x,
                    maxY = size.height - spacing.y
                )
            }
        }
    }
}
