/*
 * Shows a channel's icon from its URL, tinted by a color matrix picked from whether the channel is
 * online.
 */
package com.melrorio.android.iotconsole.components.ubi_async_image

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.getIconUrl
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiChannelAvatarView(modifier: Modifier = Modifier, channel: UbiChannel) {
    // Read here because getIconUrl takes a context to build the icon URL.
    val context = LocalContext.current
    // Offline channels get the Gray matrix, so status shows in the icon's color.
    val matrix = if (channel.isOnline) {
        ColorFilter.colorMatrix(UbiAppStyle.Matrix.Normal)
    } else {
        ColorFilter.colorMatrix(UbiAppStyle.Matrix.Gray)
    }
    // The caller's modifier goes on the Box; the image fills the Box.
    Box(modifier.fillMaxSize()) {
        UbiAsyncImageView(
            modifier = Modifier.fillMaxSize(),
            url = channel.getIconUrl(context),
            colorFilter = matrix
        )
    }
}
