/*
 * Draws an expanding, fading ellipse outline that loops forever. Three floats (width, height and
 * alpha) run on one infinite transition with the same linear tween, so they stay in step and
 * restart together.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows.shapes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

@Composable
fun UbiAnimatedEllipse(
    rxMax: Float = 800f,
    ryMax: Float = 200f,
    opacityBegin: Float = 1f,
    opacityEnd: Float = 0f,
    strokeColor: Color = colorResource(R.color.melroRioBlueColor).copy(alpha = 0.7f),
    strokeWidth: Dp = 2.dp,
    duration: Float = 3f,
    delay: Int = 0,
) {
    val infiniteTransition = rememberInfiniteTransition("")
    // Duration is in seconds and becomes tween milliseconds (3f gives 3000), with delay passed as
    // delayMillis. rx grows from 30 to rxMax and is used as the full width, not a radius.
    val rx by infiniteTransition.animateFloat(
        initialValue = 30f,
        targetValue = rxMax,
        animationSpec = infiniteRepeatable(
            animation = tween((duration * 1000).toInt(), delay, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        ""
    )
    val ry by infiniteTransition.animateFloat(
        initialValue = 10f,
        targetValue = ryMax,
        animationSpec = infiniteRepeatable(
            animation = tween((duration * 1000).toInt(), delay, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        ""
    )
    // This value replaces the alpha of strokeColor at draw time, so the default's 0.7 alpha is
    // overwritten.
    val opacity by infiniteTransition.animateFloat(
        initialValue = opacityBegin,
        targetValue = opacityEnd,
        animationSpec = infiniteRepeatable(
            animation = tween((duration * 1000).toInt(), delay, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        ""
    )
    // The canvas is sized at three times the maximum in dp (defaults give 2400 by 600 dp), while
    // rx and ry are drawn as pixels.
    Canvas (modifier= Modifier.size(width=(rxMax*3).dp,height=(ryMax*3).dp)){
        // The top-left corner is offset by half of rx and ry, which keeps the shape centred.
        // Corner radii of half each side make it an ellipse.
        drawRoundRect(
            color = strokeColor.copy(alpha = opacity),
            topLeft = Offset(size.width/2 - rx/2 , size.height/2 - ry/2 ),
            size = Size(rx,ry),
            cornerRadius = CornerRadius(rx/2, ry/2),
            style = Stroke (width = strokeWidth.toPx(), cap = StrokeCap.Round)
        )
    }
}
