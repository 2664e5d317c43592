/*
 * Draws a channel avatar that fills its box. The image is decoded from the given file path when
 * one is supplied, and the bundled rounded logo is drawn instead when no path is given or the
 * image cannot be made.
 */
package com.melrorio.android.iotconsole.widgets.utils

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import com.melrorio.android.iotconsole.R

@Composable
fun UbiAppWidgetUiChannelAvatar(modifier: GlanceModifier = GlanceModifier, avatar: String?) {
    Box(modifier = modifier.fillMaxSize()) {
        // A null avatar skips decoding. Any exception while decoding the file or wrapping the
        // bitmap leaves the provider null, so the fallback logo is drawn and the widget still
        // renders.
        val imageProvider: ImageProvider? = avatar?.let { avatarFile ->
            try {
                val bitmap = BitmapFactory.decodeFile(avatarFile)
                ImageProvider(bitmap)
            } catch (exception: Exception) {
                null
            }
        }

        if (imageProvider != null) {
            Image(
                provider = imageProvider,
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )

        } else {
            // Both branches use FillBounds at full size, so the logo takes exactly the space a
            // decoded avatar would.
            Image(
                provider = ImageProvider(R.drawable.logo_rounded),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
    }
}
