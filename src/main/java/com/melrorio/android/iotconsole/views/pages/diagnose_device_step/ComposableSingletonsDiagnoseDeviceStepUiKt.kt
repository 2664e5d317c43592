/*
 * Holds one composable that draws the input placeholder string in the theme's secondary color at
 * 14 sp.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R

internal object ComposableSingletonsDiagnoseDeviceStepUiKt {
    /**
     * As a val in an object, it is created once, and each read returns the same lambda instance.
     */
    val lambda_1: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.Input_Placeholder),
            color = MaterialTheme.colors.secondary,
            fontSize = 14.sp
        )
    }
}
