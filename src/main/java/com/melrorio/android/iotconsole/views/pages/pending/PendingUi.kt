/*
 * Draws a full-screen waiting page: a background image stretched across the screen, with the logo
 * and a text line stacked and centred on top of it. The outer Box layers the background image and
 * the centred Column.
 */
package com.melrorio.android.iotconsole.views.pages.pending

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

@Composable
fun PendingUi(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then fillMaxSize and the theme background colour, which
    // shows only where the image is transparent.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        contentAlignment = Alignment.Center,
    ) {
        // FillBounds stretches the image to the box in both directions without keeping its aspect
        // ratio, so it can look distorted on screens with a different shape.
        Image(
            painter = painterResource(
                id = R.drawable.login_background_portrait,
            ),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                // Fit keeps the logo's aspect ratio inside the fixed 120 dp width.
                Image(
                    painter = painterResource(
                        id = R.drawable.logo_portrait,
                    ),
                    contentDescription = null,
                    modifier = Modifier.width(120.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Text(text = "")
        }

    }
}
