/*
 * Composes UbiPickerPrefixWithLabel, a picker rather than a text field, labelled with the Ethernet
 * type string resource resolved during composition.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel

@Composable
internal fun UbiSetupDeviceFlowFillEthInfoLambda7() {
    UbiPickerPrefixWithLabel(
        label = stringResource(R.string.FillEthInfo_Eth_Type)
    )
}
