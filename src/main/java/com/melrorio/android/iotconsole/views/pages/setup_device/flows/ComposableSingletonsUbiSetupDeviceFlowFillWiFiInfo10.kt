/*
 * Draws the key drawable as a square 18 dp icon when the object is called from a composable.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R

internal object ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo10 {
    @Composable
    operator fun invoke() {
        // A null contentDescription leaves the icon out of accessibility semantics, and
        // Modifier.size sets both width and height.
        Icon(
            painter = painterResource(R.drawable.key),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
