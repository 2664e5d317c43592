package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel

object `ComposableSingletons$UbiSetupDeviceFlowFillAPNInfoKt` {
    /**
     * These take no RowScope receiver. Each only supplies a label for UbiTextFieldPrefixWithLabel,
     * read through stringResource at composition so it follows the current locale.
     */
    internal val lambda_1: @Composable () -> Unit = {
        UbiTextFieldPrefixWithLabel(labelText = stringResource(R.string.FillAPNInfo_APN_Key))
    }

    internal val lambda_2: @Composable () -> Unit = {
        UbiTextFieldPrefixWithLabel(labelText = stringResource(R.string.FillAPNInfo_APN_Username))
    }

    internal val lambda_3: @Composable () -> Unit = {
        UbiTextFieldPrefixWithLabel(labelText = stringResource(R.string.FillAPNInfo_APN_Password))
    }
}
