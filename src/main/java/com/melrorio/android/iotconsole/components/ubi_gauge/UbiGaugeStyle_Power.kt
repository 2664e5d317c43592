/*
 * Draws a circular gauge. A Canvas paints a translucent disc, then a 270-degree track in two
 * passes, then a gradient arc whose sweep follows value/maxValue, then 21 radial ticks. A centered
 * Column overlays the caller's value and label composables on top. All geometry comes from the
 * canvas's smaller side and strokeWidth, so the arcs and ticks share one radius. No state is kept,
 * and each recomposition redraws from the parameters.
 */
package com.melrorio.android.iotconsole.components.ubi_gauge

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun UbiGauge(
    modifier: Modifier = Modifier,
    value: Float,                  // currentValue
    maxValue: Float = 100f,        // maxValue
    label: @Composable () -> Unit = {}, // labelView
    currentValueLabel: @Composable () -> Unit = {}, // currentValueView
    gradientColors: List<Color> = listOf<Color>(Color.Green, colorResource(R.color.melroRioAccentColor)), // gradientColors
    backgroundColor: Color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,   // backgroundColor
    tickColor: Color = MaterialTheme.colors.secondary, // tickColor
    tickWidth: Float = 20f,        // tickWidth
    degrees: Float = 135f,    // 圆弧的起始角度
    strokeWidth: Float = 60f // 圆弧的宽度
) {
    // Fraction of the track to fill, used as-is for the gradient sweep; with value 50 and maxValue
    // 100 it is 0.5, giving a 135-degree fill.
    val percentage = value / maxValue

    // The fixed 150dp size is chained after the caller's modifier.
    Box(
        modifier = modifier.size(150.dp),
        contentAlignment = Alignment.Center
    ) {
        // 背景圆环
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Compose measures angles clockwise from 3 o'clock, so a start of 135 plus 270 ends at
            // 405 (45 degrees), leaving a 90-degree opening at the bottom.
            val sweepAngle = 270f

            // 背景
            val brRadius = (size.minDimension / 2 - strokeWidth / 2f)
            // Adding back half the stroke gives the full half-side, so the disc reaches the arcs'
            // outer edge.
            drawCircle(
                color = backgroundColor.copy(0.5f),
                // redius 为半径
                radius = brRadius + strokeWidth / 2f
            )

            // 底层弧
            drawArc(
                color = tickColor.copy(0.5f),
                startAngle = degrees,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                size = Size(size.minDimension - strokeWidth, size.minDimension - strokeWidth),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )
            // 背景弧
            drawArc(
                color = backgroundColor,
                startAngle = degrees,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                size = Size(size.minDimension - strokeWidth, size.minDimension - strokeWidth),
                style = Stroke(width = strokeWidth - 1f, cap = StrokeCap.Round)
            )
            // 渐变色弧
            drawArc(
                brush = Brush.linearGradient(gradientColors),
                startAngle = degrees,
                sweepAngle = percentage * sweepAngle,
                useCenter = false,
                topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                size = Size(size.minDimension - strokeWidth, size.minDimension - strokeWidth),
                style = Stroke(width = strokeWidth - 1f, cap = StrokeCap.Round)
            )

            // 画刻度线
            val tickCount = 20 // 刻度线数量
            val step = sweepAngle / tickCount // 步长: 270 / 20 = 13.5
            // The arcs sit in a minDimension square at the top-left, so this is their centre, and
            // it matches the canvas centre while the canvas is square.
            val center = size.minDimension / 2f
            // The inclusive range draws tickCount + 1 = 21 lines, so ticks land on both ends of
            // the arc.
            for (i in 0..tickCount) {
                // For example, i = 10 gives 135 + 135 = 270 degrees, the top of the gauge.
                val angle = Math.toRadians((degrees + step * i).toDouble())
                // Each tick starts on the stroke's centre line and runs tickWidth toward the
                // middle, for example from radius 170 to 150.
                val startX = (brRadius * cos(angle) + center).toFloat()
                val startY = (brRadius * sin(angle) + center).toFloat()
                val endX = ((brRadius - tickWidth) * cos(angle) + center).toFloat()
                val endY = ((brRadius - tickWidth) * sin(angle) + center).toFloat()
                drawLine(
                    color = tickColor,
                    start = Offset(startX, startY),
                    end = Offset(endX, endY),
                    strokeWidth = 2f
                )
            }
        }

        // 中心文本
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 当前值
            currentValueLabel()

            // Keeps a 4dp gap between the value and the label.
            Spacer(modifier = Modifier.height(4.dp))

            // 标签
            label()
        }
    }
}
