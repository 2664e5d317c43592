/*
 * Holds composable content values for the Ethernet info step, each one a lambda that a screen can
 * hand to a content slot. Two of them draw a white 16 sp label reading "Next".
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R

// Shared composable contents used by the Ethernet info step of the setup flow.
internal object ComposableSingletonsUbiSetupDeviceFlowFillEthInfo {
    /**
     * Takes no receiver, so it fits a plain content slot, and its text is a literal, so it stays
     * the same whatever the device language.
     */
    val lambda_1: @Composable () -> Unit = {
        Text(
            text = "Next",
            color = Color.White,
            fontSize = 16.sp
        )
    }
    val lambda_2: @Composable () -> Unit = {
    }
    val lambda_3: @Composable () -> Unit = {
    }
    val lambda_4: @Composable () -> Unit = {
    }
    val lambda_5: @Composable () -> Unit = {
    }
    /**
     * The RowScope receiver matches a row-based button content slot, and the label is read through
     * stringResource, so it follows the current locale.
     */
    val lambda_6: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Next),
            color = Color.White,
            fontSize = 16.sp
        )
    }
    val lambda_7: @Composable () -> Unit = {
    }
}
