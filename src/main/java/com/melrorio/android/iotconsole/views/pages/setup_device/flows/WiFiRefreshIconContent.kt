package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import kotlinx.coroutines.CoroutineScope

/**
 * A Wi-Fi Refresh Icon.
 */
internal class WiFiRefreshIconContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val wifiSSID: MutableState<String>
) {
    /**
     * Draws an 18 dp clickable icon. Every recomposition builds a new RefreshCurrentWiFiAction from
     * the same scope, context, launcher and SSID state, so anything that handler keeps lasts only
     * until the next recomposition.
     */
    @Composable
    operator fun invoke() {
        // contentDescription is null, so accessibility services announce no label for this icon.
        Icon(
            painter = painterResource(R.drawable.arrow_clockwise),
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .clickable(
                    onClick = RefreshCurrentWiFiAction(
                        scope,
                        context,
                        requestPermissionLauncher,
                        wifiSSID
                    )
                )
        )
    }
}
