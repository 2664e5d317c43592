/*
 * Draws a centered loading placeholder: the app logo at 100 dp with a 16 sp "Loading" string
 * beneath it. An infinite transition drives the logo's horizontal scale back and forth, so it
 * appears to spin around its vertical axis. No outside state is read, and the modifier passed in
 * only wraps the full-size column.
 */
package com.melrorio.android.iotconsole.components.ubi_loading_place_holder

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

@Composable
fun UbiLoadingPlaceHolderView(modifier: Modifier = Modifier) {
    val tf = rememberInfiniteTransition(label = "")
    // The value runs linearly from 1 to -1 over 2000 ms and then back, because of
    // RepeatMode.Reverse. At 1000 ms it is 0, so the logo is edge-on. Negative values show the
    // mirrored logo.
    val f by tf.animateFloat(
        1f, -1f, infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ), label = ""
    )

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription means accessibility services treat the logo as decoration.
        Image(
            painter = painterResource(R.drawable.melrorio_logo),
            contentDescription = null,
            modifier = Modifier
                .size(100.dp)
                .graphicsLayer(scaleX = f),
            contentScale = ContentScale.Fit
        )
        // The text is not animated and stays readable while the logo above it flips.
        Text(
            stringResource(R.string.Loading),
            fontSize = 16.sp
        )
    }
}
