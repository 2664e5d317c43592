/*
 * Provides the white 16 sp Next label of the BLE mode guide as a single row-scoped lambda, shared
 * by every caller rather than rebuilt each time.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

object ComposableSingletonsUbiSetupDeviceFlowGuideEnableBLEMode {
    /**
     * Needs a RowScope receiver, so it fits only row content slots; the Next text comes from
     * string resources.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Next),
            color = Color.White,
            fontSize = 16.sp
        )
    }
}
