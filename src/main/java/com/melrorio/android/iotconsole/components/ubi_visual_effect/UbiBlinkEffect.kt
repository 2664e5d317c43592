/*
 * Adds a blinking look to any modifier. An infinite transition animates alpha from 1 down to 0.2
 * and back again, and the animated value is then applied with alpha.
 */
package com.melrorio.android.iotconsole.components.ubi_visual_effect

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha

fun Modifier.ubiBlink(
    durationMillis: Int = 500
): Modifier = composed {
    val infiniteTransition = rememberInfiniteTransition(label = "ubiBlinkTransition")
    // With the default of 500 ms and Reverse mode, one full fade out and back in takes 1000 ms,
    // and each half is eased.
    val blinkAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = durationMillis,
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ubiBlinkAlpha"
    )

    this.alpha(blinkAlpha)
}
