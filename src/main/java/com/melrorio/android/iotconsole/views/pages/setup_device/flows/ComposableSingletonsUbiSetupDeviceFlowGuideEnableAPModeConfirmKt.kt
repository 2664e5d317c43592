/*
 * Provides the two button labels of the AP mode confirm step as shared row-scoped lambdas. Both
 * use white 16 sp text read from string resources, so the words follow the current locale.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

object ComposableSingletonsUbiSetupDeviceFlowGuideEnableAPModeConfirm {
    /**
     * The label text comes from the SSID-unmatched go-to-settings tip resource.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.GuideEnableAPMode_Confirm_SSID_Unmatched_Tips_Go_to_Settings),
            color = Color.White,
            fontSize = 16.sp
        )
    }

    /**
     * Same style as lambda_1, but it shows the shared Next string.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Next),
            color = Color.White,
            fontSize = 16.sp
        )
    }
}
