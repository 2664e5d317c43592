package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

/**
 * The RowScope receiver lets this fill any slot typed as RowScope content.
 */
internal val sliderSheetLambda1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.Submit))
}
