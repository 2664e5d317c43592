/*
 * Holds one composable lambda that draws the magnifying glass drawable as a 14 dp icon without a
 * content description. Because it sits in an object, the same lambda instance is used wherever it
 * is referenced.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

internal object ComposableSingletonsUbiChannelsProviderPanelKt1 {

    // Magnifying glass icon used by the channels provider panel.
    internal val lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.magnifyingglass),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
    }
}
