/*
 * Draws the localized Next text in fixed white at 16sp, with no theme colour lookup.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

// Label of the "Next" button
@Composable
internal fun RowScope.UbiSetupDeviceFlowFillEthInfoLambda6() {
    // As a RowScope extension, this can only be called inside Row-scoped content such as a button
    // body.
    Text(stringResource(R.string.Next), color = Color.White, fontSize = 16.sp)
}
