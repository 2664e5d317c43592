package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R

// Label of the "Next" button; the row scope is only the button's content receiver.
internal object ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo1 {
    @Composable
    operator fun invoke(receiver: RowScope) {
        Text(
            text = stringResource(R.string.Next),
            color = Color.White,
            fontSize = 16.sp
        )
    }
}
