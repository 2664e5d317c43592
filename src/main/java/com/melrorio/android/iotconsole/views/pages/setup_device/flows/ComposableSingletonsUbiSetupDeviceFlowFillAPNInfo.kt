/*
 * Supplies five composable lambdas: labelled text-field prefixes for three APN values, a labelled
 * picker prefix for the APN type, and a white 16 sp Next label. Only the Next label needs a
 * RowScope; the others take no receiver and fit plain composable slots.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel

/**
 * Composable lambdas shared by the APN info step of the device setup flow.
 */
object ComposableSingletonsUbiSetupDeviceFlowFillAPNInfo {
    /**
     * Each label is resolved with stringResource when the lambda composes, so it follows the
     * active locale.
     */
    internal val lambda_1: @Composable () -> Unit = {
        UbiTextFieldPrefixWithLabel(label = stringResource(R.string.FillAPNInfo_APN_Key))
    }

    internal val lambda_2: @Composable () -> Unit = {
        UbiTextFieldPrefixWithLabel(label = stringResource(R.string.FillAPNInfo_APN_Username))
    }

    internal val lambda_3: @Composable () -> Unit = {
        UbiTextFieldPrefixWithLabel(label = stringResource(R.string.FillAPNInfo_APN_Password))
    }

    // Label of the "Next" button
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Next),
            color = Color.White,
            fontSize = 16.sp
        )
    }

    /**
     * Uses the picker variant rather than a text field; declaration order here does not set screen
     * order.
     */
    internal val lambda_5: @Composable () -> Unit = {
        UbiPickerPrefixWithLabel(label = stringResource(R.string.FillAPNInfo_APN_Type))
    }
}
