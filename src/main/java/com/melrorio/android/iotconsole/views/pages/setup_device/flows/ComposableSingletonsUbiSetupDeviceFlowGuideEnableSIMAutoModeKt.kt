/*
 * Provides the white 16 sp Next label of the SIM auto mode guide as a single row-scoped lambda,
 * built once and reused each time it is passed.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

object ComposableSingletonsUbiSetupDeviceFlowGuideEnableSIMAutoMode {
    /**
     * The text comes from the shared Next resource, the same one the other guide steps use.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Next),
            color = Color.White,
            fontSize = 16.sp
        )
    }
}
