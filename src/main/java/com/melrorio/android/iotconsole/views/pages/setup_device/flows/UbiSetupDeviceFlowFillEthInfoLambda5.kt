/*
 * Composes UbiTextFieldPrefixWithLabel with the second DNS label resource as its only argument,
 * resolved from string resources during each composition.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel

@Composable
internal fun UbiSetupDeviceFlowFillEthInfoLambda5() {
    UbiTextFieldPrefixWithLabel(label = stringResource(R.string.FillEthInfo_Eth_DNS_2))
}
