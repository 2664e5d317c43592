/*
 * Holds one reusable composable lambda that draws the Next string resource as white 16 sp text.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

object ComposableSingletonsUbiSetupDeviceFlowChooseNetwork {
    /**
     * Because of the RowScope receiver, it runs only inside a row content slot, such as a Button's
     * content.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Next),
            fontSize = 16.sp,
            color = Color.White
        )
    }
}
