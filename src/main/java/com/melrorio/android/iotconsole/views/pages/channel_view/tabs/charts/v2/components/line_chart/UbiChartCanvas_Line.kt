/*
 * Draws one channel field as a horizontally scrollable line chart in Compose, with a fixed Y-axis
 * layer drawn over it. UbiChartCanvasLine works out the value bounds and canvas widths, then hands
 * one DrawScope to MainCanvasDrawer, which is assumed to call the DrawScope helpers below. Every
 * helper maps a feed to pixels the same way: epoch seconds become a fraction of xBegin..xEnd, and
 * values become a fraction of lowerValue..upperValue. Both fractions are scaled into a plot area
 * that is the canvas size minus the `spacing` padding, with Y flipped so larger values sit higher.
 * Scroll position travels both ways as a fraction of the scrollable content width.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.asValueWithPreferencesAndField
import com.melrorio.android.iotconsole.entities.rule.computedLabel
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.extensions.toDp
import com.melrorio.android.iotconsole.extensions.ubiFormat
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas.UbiChartCanvasPainter
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

/**
 * Returns the chart's top value. An explicit boundary.upper is rounded up to a whole number (12.3
 * → 13.0); without one, the painter computes it from the field pack.
 */
fun upperValue(boundary: UbiChartCanvasPainter.Boundary, fieldPack: UbiChannelFeedsFieldPack): Double {
    return boundary.upper?.let { ceil(it) } ?: UbiChartCanvasPainter.calculateUpperValue(fieldPack)
}

/**
 * Mirror of upperValue for the bottom: an explicit boundary.lower is rounded down (−2.4 → −3.0),
 * otherwise the painter's calculated lower value is used.
 */
fun lowerValue(boundary: UbiChartCanvasPainter.Boundary, fieldPack: UbiChannelFeedsFieldPack): Double {
    return boundary.lower?.let { floor(it) } ?: UbiChartCanvasPainter.calculateLowerValue(fieldPack)
}

/**
 * Lays out the chart in two layers inside a BoxWithConstraints. The first is a scrollable canvas
 * that is contentWidthFactor times the plot width. The second is a full-width Y-axis canvas
 * composed after it, so it draws on top. Scrolling by the user is reported through
 * onScrollOffsetChangeBySlide as a fraction. A new scrollOffset from the caller is animated back
 * into pixels using the same canvasWidth, so a fraction survives the round trip.
 */
@Composable
fun UbiChartCanvasLine(
    fieldPack: UbiChannelFeedsFieldPack,
    fieldRules: List<UbiChannelRule>,
    truncated: Boolean,
    xBegin: Date,
    xEnd: Date,
    timezone: UbiTimezone,
    contentWidthFactor: Double,
    boundary: UbiChartCanvasPainter.Boundary,
    segments: Offset,
    crossHair: UbiChartCanvasPainter.CrossHair,
    crossHairRelated: CrossHairRelated,
    gridsVisible: Boolean,
    statisticsVisible: Boolean,
    rulesVisible: Boolean,
    scrollOffset: Offset,
    onScrollOffsetChangeBySlide: (Offset) -> Unit = {},
) {

    // LocalContext
    val context = LocalContext.current

    // Scroll State
    val scrollState = rememberScrollState()

    // Feedback Control
    val syncingByCode = remember { mutableStateOf(false) }

    // Selected
    val field: UbiChannelField = fieldPack.field
    // Feeds are converted once by the field here and passed to the drawers as fieldFeedsConverted.
    // fieldPack is still passed along unconverted for the statistics marks.
    val selectedFieldFeedsFeed: List<UbiChannelFeedsFeed> = fieldPack.fieldFeeds.map { it.convertByField(field) }

    // Upper Lower
    val upper: Double = upperValue(boundary, fieldPack)
    val lower: Double = lowerValue(boundary, fieldPack)

    // Canvas Widths
    val canvasWidth = remember { mutableStateOf(300f) }
    // Starts at 300 and is overwritten with the real widths during layout below. The scroll
    // effects read canvasWidth, so before the first layout they would divide or multiply by 300.
    val canvasWidthY = remember { mutableStateOf(300f) }

    // Paddings
    val padding = Offset(130f, 70f)

    // Scroll Offset As Unit
    LaunchedEffect(key1 = scrollState) {
        // Starts at −1 because scroll positions are never negative, so the first collected value
        // is always reported.
        var lastScroll = -1
        snapshotFlow { scrollState.value }
            .debounce(50)
            .collectLatest { xOffset: Int ->
                // Report the slide position as a fraction of the content width
                if (xOffset != lastScroll) {
                    lastScroll = xOffset
                    // Worked example: with a content width of 2850 px and a scroll of 712 px, this
                    // reports Offset(0.25, 0). The debounce of 50 ms means only the position after
                    // scrolling pauses is sent.
                    onScrollOffsetChangeBySlide(Offset(xOffset / canvasWidth.value, 0f))
                }
            }
    }
    // Scroll Offset As Scroll
    LaunchedEffect(key1 = scrollOffset) {
        // Both branches end up at the same target, because 0 × width is 0. The target is the
        // fraction times the content width, e.g. 0.25 × 2850 → 712 px. The flag is raised only
        // around the animation.
        if (scrollOffset.x == 0f) {
            syncingByCode.value = true
            scrollState.animateScrollTo(0)
            syncingByCode.value = false
        } else {
            syncingByCode.value = true
            scrollState.animateScrollTo((canvasWidth.value * scrollOffset.x).toInt())
            syncingByCode.value = false
        }
    }

    // Column
    Column (
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // BoxWithConstraints
        BoxWithConstraints (
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {

            // Width Use
            val width = constraints.maxWidth.toFloat()
            val height: Int = 500
            val paddingLeft: Float = padding.x
            // Plot width is the screen width minus the 130 px left padding, stretched by
            // contentWidthFactor. For example, a width of 1080 and a factor of 3 give (1080 − 130)
            // × 3 = 2850 px of scrollable content.
            val widthUseX: Float = ((width - paddingLeft) * contentWidthFactor).toFloat()
            val widthUseY: Float = width

            // These values are written on every layout pass, so the scroll effects always convert
            // using the width that is currently drawn.
            canvasWidth.value = widthUseX
            canvasWidthY.value = widthUseY

            // Fixed viewport, 950 px wide in the example above, and the 500 px height used by
            // every canvas here. toDp converts these pixel sizes so the canvases receive the same
            // pixel dimensions.
            Box (
                // AxisX
                modifier = Modifier.size(width = toDp((width - paddingLeft)), height = toDp(height)),
                contentAlignment = Alignment.TopStart
            ) {
                // The inner box scrolls the wide content inside the fixed viewport. Its width
                // matches the canvas, so the scroll range is content width minus viewport width.
                Box (
                    modifier = Modifier
                        .horizontalScroll(scrollState)
                        .size(width = toDp((widthUseX)), height = toDp(height)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // MainCanvasDrawer returns a drawing function that is invoked right away with
                    // this canvas's DrawScope. The full time range xBegin..xEnd therefore spans
                    // the whole 2850 px canvas, not just the visible part.
                    Canvas(
                        modifier = Modifier.size(width = toDp((widthUseX)), height = toDp(height))
                    ) {
                        // Draw State X Axis
                        MainCanvasDrawer(
                            rulesVisible = rulesVisible,
                            context = context,
                            spacing = padding,
                            fieldRules = fieldRules,
                            field = field,
                            xBegin = xBegin,
                            xEnd = xEnd,
                            upperValue = upper,
                            lowerValue = lower,
                            gridsVisible = gridsVisible,
                            segments = segments,
                            truncated = truncated,
                            fieldFeedsConverted = selectedFieldFeedsFeed,
                            fieldPack = fieldPack,
                            statisticsVisible = statisticsVisible,
                            crossHair = crossHair,
                            crossHairRelated = crossHairRelated,
                            contentWidthFactor = contentWidthFactor,
                            scrollOffset = scrollOffset,
                            timezone = timezone
                        )(this)
                    }
                }
            }

            // Draw State Y Axis
            Canvas(
                modifier = Modifier.size(width = toDp((widthUseY)), height = toDp(height))
            ) {
                // Drawn last at full width with the same padding, segments and bounds, so the Y
                // scale lines up with the scrolled plot beneath it.
                AxisYDrawer(context, padding, segments, upper, lower)(this)
            }
        }
    }
}

/**
 * Shades, for each rule, the value region that would trigger it. The shading starts at the rule's
 * creation time and runs to the right edge, with the rule's label at the alert line. `size` is the
 * plot area used for placement; `max` and `spacing` only bound the label.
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
    lowerValue: Double,
) {
    // x Axis
    val xBeginLong: Long = xBegin.time / 1000L
    // Times are truncated to whole seconds before dividing. The guard compares the Date objects,
    // not these second values.
    val xEndLong: Long = xEnd.time / 1000L
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    // y Axis
    if (upperValue == lowerValue) {
        throw UbiError.UnexpectedWithMessage("upper should larger than lower")
    }
    // Draw Rules If Exists
    for (selectedFieldPackRule in fieldRules) {
        // Rule start as a fraction of the time range, clamped to 0..1. A rule created before
        // xBegin, or with no createdAt (treated as 0), starts at the left edge. One created after
        // xEnd collapses to the right edge.
        val ruleAreaX = Math.max(
            Math.min(
                (((selectedFieldPackRule.createdAt?.time ?: 0L) / 1000L - xBeginLong).toFloat() / (xEndLong - xBeginLong)),
                1.0f
            ),
            0.0f
        )
        // areaWidth is the x where the shading begins, not its width. The drawn width is size.x −
        // areaWidth.
        var areaWidth = size.x * ruleAreaX
        var areaHeight: Float = 0f

        // Color & Alignment
        var alignToTop = true
        var areaConfig: List<Float>? = null

        // Rule Exists
        val rule_condition = selectedFieldPackRule.ruleCondition
        if (rule_condition != null) {

            // Alert Value Computed Case (From Rules)
            val alertValue: Double = rule_condition.asValueWithPreferencesAndField(field)

            // Alert Line Y Offset
            val alertLineY = Math.max(
                Math.min(
                    ((alertValue - lowerValue).toFloat() / (upperValue - lowerValue).toFloat()),
                    1.0f
                ),
                0.0f
            )
            // areaHeight is the distance from the bottom up to the alert line. Example: lower 0,
            // upper 100 and an alert value of 25 on a 400 px plot give 0.25 → 100 px, so the line
            // sits at y = 300. Alert values outside the bounds are pinned to the top or bottom
            // edge.
            areaHeight = size.y * alertLineY

            // Alert Area
            when (selectedFieldPackRule.criteria) {
                // Below-type rules shade from the line down to the bottom. In the example this is
                // the rectangle top = 300, height = 100, and it is marked as not top-aligned.
                UbiChannelRuleCriteria.LT,
                UbiChannelRuleCriteria.LE -> {
                    areaConfig = listOf(areaWidth, size.y - areaHeight, size.x - areaWidth, areaHeight)
                    alignToTop = false
                }
                // Above-type rules shade from the top down to the line. In the example this is top
                // = 0, height = 300. Any other criteria leave areaConfig null, so nothing is drawn
                // for that rule.
                UbiChannelRuleCriteria.GT,
                UbiChannelRuleCriteria.GE -> {
                    areaConfig = listOf(areaWidth, 0F, size.x - areaWidth, size.y - areaHeight)

                }
                else -> {}
            }

        }

        // Use Area To Config Rules Canvas
        areaConfig?.let { ac ->

            // Alert Value Label
            var alertLineLabel = selectedFieldPackRule.computedLabel(context)

            // Below-line areas are always drawn; an above-line area is skipped only when its
            // height is zero (alert line at the top edge)
            if (!alignToTop || ac[1] != ac[3]) {

                // Set Rules Area Color
               val ruleAreaColor = if (alignToTop) {
                   // Above-line areas use the up-arrow colour and below-line areas the down-arrow
                   // colour, both at 15% alpha so the series line stays visible through them.
                   Color(context.getColor(R.color.colorArrowUp)).copy(alpha = 0.15f)
               } else {
                   Color(context.getColor(R.color.colorArrowDown)).copy(alpha = 0.15f)
               }

                // Draw Area
                drawRect(
                    color = ruleAreaColor,
                    topLeft = Offset(ac[0], ac[1]),
                    size = Size(ac[2], ac[3])
                )

                // Finds the alert line's y for the label. Above areas always have top 0, so their
                // bottom edge ac[3] is the line. Below areas have their top ac[1] on the line;
                // when that is 0, the line is at the top edge and y = 0.
                val alertLineYP:Float = if (ac[1] == 0.0f) {
                    if (alignToTop) ac[3] else ac[1]
                } else {
                    ac[1]
                }

                with(UbiChartCanvasPainter) {
                    // The label is anchored at the right edge of the shaded area (ac[0] + ac[2] =
                    // size.x). Its alignment code differs by side: 4 when top-aligned, 3
                    // otherwise.
                    drawText(
                        alertLineLabel,
                        ac[0] + ac[2],
                        alertLineYP,
                        UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.7f),
                        if (alignToTop) 5 - 1 else 4 - 1,
                        max.width - spacing.x,
                        max.height - spacing.y
                    )
                }
            }
        }
    }
}

/**
 * Marks everything after the newest feed as truncated. It draws a 20% blue tint and then a tiled
 * stripe bitmap over the rectangle from the last feed's time to the plot's right edge, across the
 * full plot height.
 */
fun DrawScope.drawTruncated(
    context: Context,
    size: Size,
    spacing: Offset,
    fieldFeeds: List<UbiChannelFeedsFeed>,
    xBegin: Date,
    xEnd: Date,
) {
    // Draw Truncated
    val ubiBlue = Color(ContextCompat.getColor(context, R.color.melroRioBlueColor))
    val xBeginLong: Long = xBegin.time / 1000L
    val xEndLong: Long = xEnd.time / 1000L
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }

    // Assumes the feeds are in time order, so the last element is the newest. An empty list draws
    // nothing.
    val truncatedFeeds = fieldFeeds.lastOrNull()

    truncatedFeeds?.let { feed ->

        val date: Date = feed.createdAt
        val dateLong = date.time / 1000L
        val x = ((dateLong - xBeginLong).toFloat() / (xEndLong - xBeginLong))
        // Example: on a 900 × 430 plot, a last feed halfway through the range gives rectLeftX =
        // 450. The rectangle then spans x 450..900 and y 0..430.
        val rectLeftX = (size.width - spacing.x) * x
        val rectLeftY = (size.height - spacing.y)

        // Clamps only the right side. A last feed after xEnd gives a zero-width rectangle, while
        // one before xBegin gives a negative left edge and a rectangle wider than the plot.
        val rectRightX = Math.min(rectLeftX, size.width - spacing.x)
        val rectRightY = Math.min(rectLeftY, size.height - spacing.y)

        val rectLeft = rectRightX
        val rectTop = 0F
        val rectRight = (size.width - spacing.x)
        val rectBottom = (rectRightY - 0F)

        // Tinted Truncated Area
        clipPath(Path().apply { addRect(Rect(rectLeft, rectTop, rectRight, rectBottom)) }) {
            // The rectangle is used both as the clip and as the filled shape, so the tint covers
            // exactly that rectangle.
            drawPath(
                path = Path().apply { addRect(Rect(rectLeft, rectTop, rectRight, rectBottom)) },
                color = ubiBlue.copy(alpha = 0.2f)
            )
        }

        // Striped Overlay
        val stripes = BitmapFactory.decodeResource(context.resources, R.drawable.stripes)!!
        // A width under one pixel truncates to 0 in createTiledBitmap, and Bitmap.createBitmap
        // rejects a zero width. The stripe overlay is therefore skipped for slivers. The resource
        // decode above uses `!!`, so a decode failure throws here.
        if (rectRight - rectLeft < 1f) return@let
        // A new bitmap the size of the rectangle is built each draw and drawn through the native
        // canvas at (rectLeft, 0), without clipping.
        val drawBitmap = createTiledBitmap(stripes, (rectRight - rectLeft), rectBottom)

        drawContext.canvas.nativeCanvas.drawBitmap(
            drawBitmap,
            rectLeft,
            0F,
            null
        )
    }

}

/**
 * Builds a new ARGB_8888 bitmap of the requested size, truncated to whole pixels, and covers it by
 * repeating `original` from the top-left corner. Tiles that overhang the right or bottom edge are
 * cut off by the bitmap bounds.
 */
fun createTiledBitmap(original: Bitmap, newWidth: Float, newHeight: Float): Bitmap {
    val aWidth = newWidth.toInt()
    val aHeight = newHeight.toInt()

    // 创建新的Bitmap
    val newBitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(newBitmap)

    // 使用原图进行平铺
    val widthOfRaw = original.width.toFloat()
    val heightOfRaw = original.height.toFloat()

    // Steps by the source size in both directions. Example: a 250 × 100 target with a 64 × 64 tile
    // draws at x = 0, 64, 128, 192 and y = 0, 64, which is 8 tiles.
    var y = 0F
    while (y < newHeight) {
        var x = 0F
        while (x < newWidth) {
            canvas.drawBitmap(original, x, y, null)
            x += widthOfRaw
        }
        y += heightOfRaw
    }

    return newBitmap
}

/**
 * Draws the crosshair only when it is in the Aim state: a 1 dp vertical line at the aimed time.
 * When a single related feed is supplied, it also draws a red marker at that feed with its value
 * and timestamp. Unlike the other helpers, x positions here are scaled by the full size.width
 * rather than the padded plot width.
 */
fun DrawScope.drawCrossHair(
    context: Context,
    crossHair: UbiChartCanvasPainter.CrossHair,
    crossHairRelated: CrossHairRelated,
    contentWidthFactor: Double,
    scrollOffset: Offset,
    size: Size,
    spacing: Offset,
    field: UbiChannelField,
    xBegin: Date,
    xEnd: Date,
    upperValue: Double,
    lowerValue: Double,
    timezone: UbiTimezone,
) {

    // Draw Cross Hair If Displays
    if (crossHair is UbiChartCanvasPainter.CrossHair.Aim) {
        val pos = crossHair.position

        // Time Range In Seconds
        val xBeginLong: Long = xBegin.time / 1000L
        val rangeLong: Long = xEnd.time / 1000L - xBeginLong
        val range: Double = rangeLong.toDouble()
        // visibleRange is the number of seconds that fit in one viewport width, e.g. 3600 s /
        // factor 3 = 1200 s.
        val visibleRange: Double = range / contentWidthFactor

        // pos.x is a fraction of the visible window and scrollOffset.x a fraction of the whole
        // range. Example: (0.5 × 1200 + 0.25 × 3600) / 3600 ≈ 0.417, so the line is drawn at 41.7%
        // of the canvas width.
        val x = (size.width * ((pos.x * visibleRange + scrollOffset.x * rangeLong.toFloat()) / range)).toFloat()
        val path = Path().apply {
            moveTo(x, 0f)
            lineTo(x, size.height - spacing.y)
        }

        // Draw Line
        drawPath(
            path = path,
            color = UbiAppStyle.styleSheet.melroRioTextColor,
            style = Stroke(
                width = 1.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )

        // The marker and labels appear only when a single feed is related to the aim. The vertical
        // line above is drawn either way.
        if (crossHairRelated is CrossHairRelated.SingleFeed) {

            // Related Feed
            val feed = crossHairRelated.feed

            // The feed's own time and value decide where the marker sits, not the aim position, so
            // the marker can be off the crosshair line. The value goes through the unit's
            // transformValue before scaling, with the same flip as the main graph.
            val aimPointXPath = ((feed.createdAt.time / 1000L - xBeginLong) / rangeLong.toFloat()) * size.width
            val originValue = field.unit.transformValue(feed.value)
            val aimPointYPath = ((size.height - spacing.y) * (1 - ((originValue - lowerValue) / (upperValue - lowerValue)))).toFloat()

            // A 16 × 16 px square (radius 8) centred on the feed point.
            drawPath(
                path = Path().apply { addRect(
                    Rect(
                        center = Offset(aimPointXPath, aimPointYPath),
                        radius = 16f / 2
                    )
                ) },
                color = Color.Red
            )

            // Draw Text Of Aim Point
            val mid = (upperValue + lowerValue) / 2

            // aimX is the epoch second at the centre of the current viewport. isLeft is true when
            // the feed is earlier than that centre.
            val aimX = visibleRange / 2 + scrollOffset.x * range + xBeginLong
            val isLeft = (feed.createdAt.time / 1000L).toDouble() < aimX
            val aimValue = field.unit.transformAndFormatValue(context, feed.value, false, Pair(0, 3), false)

            with(UbiChartCanvasPainter) {
                // The value label is clamped into the canvas. Its alignment code comes from two
                // checks: whether the value is above the midpoint of lower..upper, and which half
                // of the viewport the feed falls in (1 or 3 above the mid, 2 or 4 below).
                drawText(
                    aimValue,
                    aimPointXPath.coerceIn(0F, size.width),
                    aimPointYPath.coerceIn(0F, size.height),
                    UbiAppStyle.styleSheet.melroRioTextColor,
                    if (originValue > mid) {
                        if (isLeft) 1 else 3
                    } else {
                        if (isLeft) 2 else 4
                    }
                )
                // The timestamp is drawn at the top edge (y = 0) in the secondary colour at 12 sp,
                // formatted in the chart's time zone. It uses the same left/right choice as the
                // value label.
                drawText(
                    feed.createdAt.ubiFormat(false, timezone.toTimeZone()),
                    aimPointXPath.coerceIn(0F, size.width),
                    0F,
                    UbiAppStyle.styleSheet.melroRioSecondaryColor,
                    if (isLeft) 1 else 3,
                    null,
                    null,
                    12f.sp
                )
            }
        }
    }
}

/**
 * Draws the series as a single polyline through fieldFeeds in list order, clipped to the plot
 * area. When statistics are visible, it then adds the min/max band and the max/min marker lines.
 * The line colour is always the green resource; baseColor only tints the band.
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

    // Field Color
    val fieldColor = Color(ContextCompat.getColor(context, R.color.melroRioGreenColor))
    // The base colour at 25% alpha is used only for the max/min band.
    val alphaSegmentColor = baseColor.copy(alpha = 0.25f)

    // Stroke Width
    val strokeWidth = 2.dp
    val strokeStyle = Stroke(
        width = strokeWidth.toPx(),
        cap = StrokeCap.Round,
        join = StrokeJoin.Round
    )

    // Paths
    val path = Path()
    val xBeginLong: Long = xBegin.time / 1000L
    val xEndLong: Long = xEnd.time / 1000L
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    // Example: lower 0, upper 100, a 900 × 430 plot and a value of 40 at 30% of the range. This
    // gives vertex 172, heightPoint 430 − 172 = 258 and widthPoint 270.
    fieldFeeds.forEachIndexed { index, feed ->
        val y = (feed.value - lowerValue) / (upperValue - lowerValue)
        val x = (feed.createdAt.time / 1000L - xBeginLong).toFloat() / (xEndLong - xBeginLong)

        val vertex = ((size.height - spacing.y) * y).toFloat()
        val widthPoint = (size.width - spacing.x) * x
        val heightPoint = size.height - spacing.y - vertex

        // Only overflow past the right or bottom edge is pinned, so values below lower sit on the
        // axis. Points above upper or before xBegin get negative coordinates and are cut off by
        // the clipRect below.
        val widthPointFixed = if (widthPoint > (size.width - spacing.x)) (size.width - spacing.x) else widthPoint
        val heightPointFixed = if (heightPoint > (size.height - spacing.y)) (size.height - spacing.y) else heightPoint

        // The first feed starts the path and every later feed extends it. An empty list leaves the
        // path empty, so nothing visible is drawn.
        if (index == 0) {
            path.moveTo(widthPointFixed, heightPointFixed)
        } else {
            path.lineTo(widthPointFixed, heightPointFixed)
        }
    }

    // Draw State Line

    clipRect(
        left = 0f,
        top = 0f,
        right = size.width - spacing.x,
        bottom = size.height - spacing.y
    ) {
        // Clipping to the padded plot area keeps the line out of the right and bottom padding.
        drawPath(
            path = path,
            color = fieldColor,
            style = strokeStyle,
        )
    }

    // Draw Statistics
    if (statisticsVisible) {
        // The band is drawn after the line, so at 25% alpha it lies on top of the stroke where
        // they overlap.
        drawMaxMinArea(
            size,
            spacing,
            fieldFeeds,
            xBegin,
            xEnd,
            upperValue,
            lowerValue,
            alphaSegmentColor
        )
        drawMaxMinMark(context, size, spacing, fieldPack, field, xBegin, xEnd, upperValue, lowerValue)
    }

}

/**
 * Fills the band between each feed's minimum and maximum. A feed without summaryInfo falls back to
 * its own value, so the band narrows to zero thickness there.
 */
fun DrawScope.drawMaxMinArea(
    size: Size,
    spacing: Offset,
    fieldFeeds: List<UbiChannelFeedsFeed>,
    xBegin: Date,
    xEnd: Date,
    upperValue: Double,
    lowerValue: Double,
    alphaSegmentColor: Color
) {
    val coordinatesHigh = mutableListOf<Offset>()
    val coordinatesLow = mutableListOf<Offset>()
    val xBeginLong: Long = xBegin.time / 1000L
    val xEndLong: Long = xEnd.time / 1000L
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }
    // Uses the same time and value mapping as drawMainGraph, but with no clamping. Points outside
    // the bounds extend beyond the plot area.
    for (dp in fieldFeeds) {
        // 提取数据点的最小值和最大值，如果无统计信息则默认为原始值
        val minValue: Double = dp.summaryInfo?.min ?: dp.value
        val maxValue: Double = dp.summaryInfo?.max ?: dp.value

        val valueRange = (upperValue - lowerValue).toFloat()
        val minYPer = (minValue - lowerValue).toFloat() / valueRange
        val maxYPer = (maxValue - lowerValue).toFloat() / valueRange

        val valueXFactor: Float = ((dp.createdAt.time / 1000L - xBeginLong).toFloat() / (xEndLong - xBeginLong))
        val baseX = (size.width - spacing.x) * valueXFactor
        val baseYMin = size.height - spacing.y - minYPer * (size.height - spacing.y)
        val baseYMax = size.height - spacing.y - maxYPer * (size.height - spacing.y)

        // 添加到对应的坐标列表
        coordinatesLow.add(Offset(baseX, baseYMin))
        coordinatesHigh.add(Offset(baseX, baseYMax))
    }

    // 创建填充路径
    val path = Path()
    // Walks the highs left to right and then the lows right to left, so the closed path outlines
    // one polygon around the band. The first point gets both a moveTo and a lineTo to itself.
    val allCoordinates = coordinatesHigh + coordinatesLow.reversed()

    for ((index, coord) in allCoordinates.withIndex()) {
        if (index == 0) {
            path.moveTo(coord.x, coord.y)
        }
        path.lineTo(coord.x, coord.y)
    }
    path.close()

    // 设置裁剪路径
    val clipPath = Path().apply {
        // The clip covers the whole canvas, padding included, and is applied to the canvas
        // directly without a save/restore. It therefore stays in effect for later drawing in this
        // DrawScope.
        addRect(Rect(0f, 0f, size.width, size.height))
    }

    // 裁剪画布并绘制路径
    drawContext.canvas.clipPath(clipPath)
    drawPath(
        path = path,
        color = alphaSegmentColor,
        style = Fill
    )
}

/**
 * Draws a full-width horizontal line at the field pack's max feed and at its min feed, each with a
 * formatted label. A line is drawn only when the matching maxMaximumValue or minMinimumValue
 * exists and formats to non-null text. Max uses the up-arrow colour and min the down-arrow colour.
 */
fun DrawScope.drawMaxMinMark(
    context: Context,
    size: Size,
    spacing: Offset,
    fieldPack: UbiChannelFeedsFieldPack,
    field: UbiChannelField,
    xBegin: Date,
    xEnd: Date,
    upperValue: Double,
    lowerValue: Double,
) {
    val xBeginLong: Long = xBegin.time / 1000L
    val xEndLong: Long = xEnd.time / 1000L
    if (xBegin == xEnd) {
        throw UbiError.InvalidParams
    }

    // Either feed may be null, in which case its line and label are skipped.
    val maxPoint = fieldPack.maxFeed
    val minPoint = fieldPack.minFeed

    // Max Point
    val maxPointFixed = maxPoint?.let {
        val maxValueXFactor: Float = ((it.createdAt.time / 1000L - xBeginLong).toFloat() / (xEndLong - xBeginLong))
        // The line's height comes from the feed's maxOrValue after the unit transform. The label
        // text comes separately from fieldPack.maxMaximumValue.
        val maxValueYFactor = ((field.unit.transformValue(it.maxOrValue) - lowerValue).toFloat() / (upperValue - lowerValue).toFloat())
        Offset(
            ((size.width - spacing.x) * maxValueXFactor),
            (size.height - spacing.y - ((size.height - spacing.y) * maxValueYFactor))
        )
    }
    // Max Value
    maxPointFixed?.let { mpf ->
        if (fieldPack.maxMaximumValue != null) {
            val formatted = fieldPack.maxMaximumValue?.let { field.unit.transformAndFormatValue(context, it) }
            if (formatted != null) {
                drawPath(
                    path = Path().apply {
                        moveTo(0f, mpf.y)
                        lineTo(size.width, mpf.y)
                    },
                    color = Color(ContextCompat.getColor(context, R.color.colorArrowUp)),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )

                // Draw Text
                val xStart = Math.max(mpf.x, 0f)
                // The label anchor is clamped into the plot area. A max at or above the top edge
                // clamps to y = 0, and the label is then moved down to y = 55 so it stays
                // readable. It uses alignment code 2.
                val yStart = Math.max(mpf.y, 0f)
                val xPoint = Math.min(xStart, size.width - spacing.x)
                val yPoint = Math.min(yStart, size.height - spacing.y)
                with(UbiChartCanvasPainter) {
                    drawText(
                        formatted,
                        xPoint,
                        if (yPoint == 0f) 55f else yPoint,
                        Color(context.getColor(R.color.colorArrowUp)).copy(alpha = 0.8f),
                        2
                    )
                }
            }
        }
    }

    // Min Point
    val minPointFixed = minPoint?.let {
        // Same mapping as the max point, using minOrValue. A min below lowerValue maps below the
        // plot bottom and is clamped by the label code that follows.
        val minValueXFactor: Float = ((it.createdAt.time / 1000L - xBeginLong).toFloat() / (xEndLong - xBeginLong))
        val minValueYFactor = ((field.unit.transformValue(it.minOrValue) - lowerValue).toFloat() / (upperValue - lowerValue).toFloat())
        Offset(
            ((size.width - spacing.x) * minValueXFactor),
            (size.height - spacing.y - ((size.height - spacing.y) * minValueYFactor))
        )
    }
    // Min Value
    minPointFixed?.let { mpf ->
        if (fieldPack.minMinimumValue != null) {
            // The label text comes from fieldPack.minMinimumValue, formatted with the unit's
            // default options.
            val formatted = fieldPack.minMinimumValue?.let { field.unit.transformAndFormatValue(context, it) }
            if (formatted != null) {
                drawPath(
                    path = Path().apply {
                        moveTo(0f, mpf.y)
                        lineTo(size.width, mpf.y)
                    },
                    color = Color(ContextCompat.getColor(context, R.color.colorArrowDown)),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )

                // Draw Text
                val xStart = Math.max(mpf.x, 0f)
                val yStart = Math.max(mpf.y, 0f)
                val xPoint = Math.min(xStart, size.width - spacing.x)
                val yPoint = Math.min(yStart, size.height - spacing.y)
                // The min label sits 2 px below the clamped line position with alignment code 1,
                // and is bounded by the padded plot size, unlike the max label.
                with(UbiChartCanvasPainter) {
                    drawText(
                        formatted,
                        xPoint,
                        yPoint + 2,
                        Color(context.getColor(R.color.colorArrowDown)).copy(alpha = 0.8f),
                        1,
                        size.width - spacing.x,
                        size.height - spacing.y
                    )
                }
            }
        }
    }
}
