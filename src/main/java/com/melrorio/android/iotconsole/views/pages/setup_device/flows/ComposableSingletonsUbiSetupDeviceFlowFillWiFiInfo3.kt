/*
 * Composes a UbiTextFieldPrefixWithLabel whose label is the R.string.FillWiFiInfo_Static_IP text,
 * when called from a composable.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel

internal object ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo3 {
    @Composable
    operator fun invoke() {
        // stringResource runs on every composition, so the label follows the current locale.
        UbiTextFieldPrefixWithLabel(
            stringResource(R.string.FillWiFiInfo_Static_IP)
        )
    }
}
