/*
 * Draws a progress indicator with an icon: either a ring that fills clockwise around the icon, or
 * a vertical bar that fills upward beside it. UbiPercentageIcon turns value and total into a
 * fraction clamped to 0..1 and passes it to circle or bar according to style. Each drawing lays
 * down a faint or gray full-length track first and the colored fill second, so the fill stays on
 * top.
 */
package com.melrorio.android.iotconsole.components.ubi_percentage_icon

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import kotlin.math.min

@Composable
fun UbiPercentageIcon(style: Style = Style.Bar, @DrawableRes iconId: Int, value: Double, total: Double, color: Color = Color(0xFF007AFF), lineWidth: Dp = 4.dp, iconSize: Dp = 20.dp) {
    // A zero total yields 0 instead of dividing by zero; otherwise the ratio is kept within 0..1.
    // For example, value 30 with total 40 gives 0.75, and value 50 with total 40 gives 1.0.
    val percentage = if (total != 0.0) min(value / total, 1.0).coerceAtLeast(0.0) else 0.0

    when (style) {
        Style.Circle -> circle(iconId, percentage, color, lineWidth)
        // Only the bar receives iconSize.
        Style.Bar -> bar(iconId, percentage, color, lineWidth, iconSize)
    }
}

@Composable
fun circle(@DrawableRes iconId: Int, percentage: Double, color: Color, lineWidth: Dp) {
    // A fixed 100dp square gives the ring a 50dp radius, with the icon centered inside it.
    Box(modifier = Modifier.size(100.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.matchParentSize()) {
            drawCircle(
                color = color.copy(alpha = 0.25f),
                radius = size.minDimension / 2,
                style = Stroke(width = lineWidth.toPx())
            )

            // The arc starts at -90 degrees (the top) and sweeps clockwise, so 0.25 covers 90
            // degrees and ends at the right side.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = 360f * percentage.toFloat(),
                useCenter = false,
                style = Stroke(width = lineWidth.toPx(), cap = Stroke.DefaultCap)
            )
        }

        Icon(painter = painterResource(iconId), contentDescription = null, tint = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background))
    }
}

@Composable
fun bar(@DrawableRes iconId: Int, percentage: Double, color: Color, lineWidth: Dp, iconSize: Dp = 20.dp) {
    // The 3dp top and bottom padding leaves 18dp of the 24dp height for the bar.
    BoxWithConstraints(modifier = Modifier.height(24.dp).padding(top = 3.dp, bottom = 3.dp), contentAlignment = Alignment.CenterStart) {
        Canvas(modifier = Modifier.fillMaxHeight().width(lineWidth)) {
            val radius = Size(lineWidth.toPx() / 2, lineWidth.toPx() / 2)
            val chargeInPx = this.size.height * percentage

            drawRoundRect(color = Color.Gray, size = Size(lineWidth.toPx(), this.size.height), cornerRadius = CornerRadius(radius.width, radius.height))
            // The fill's top edge sits at the height minus the fill, which anchors the fill to the
            // bottom so it grows upward; at 0.5 it spans 9dp to 18dp.
            drawRoundRect(color = color, topLeft = Offset(0f, (this.size.height - chargeInPx).toFloat()), size = Size(lineWidth.toPx(), chargeInPx.toFloat()), cornerRadius = CornerRadius(radius.width, radius.height))
        }

        // Show the icon beside the bar
        Row(modifier = Modifier.padding(start = 5.dp).fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
            // The 5dp start padding is measured from the box edge, not the bar, so the gap after
            // the bar is 5dp minus lineWidth: 1dp at the default 4dp.
            Icon(painter = painterResource(iconId), contentDescription = null, modifier = Modifier.height(iconSize), tint = colorResource(R.color.melroRioMutedColor))
        }
    }
}
