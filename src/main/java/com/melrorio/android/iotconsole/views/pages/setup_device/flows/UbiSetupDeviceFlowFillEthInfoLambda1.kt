package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel

@Composable
internal fun UbiSetupDeviceFlowFillEthInfoLambda1() {
    // The label text comes from resources, so it follows the device locale.
    UbiTextFieldPrefixWithLabel(label = stringResource(R.string.FillEthInfo_Eth_IP))
}
