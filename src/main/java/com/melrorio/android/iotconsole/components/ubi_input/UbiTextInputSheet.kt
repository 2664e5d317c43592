package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * No tint is given, so Icon falls back to the ambient content color. A null description keeps it
 * out of accessibility readout.
 */
internal val textInputSheetLambda1: @Composable () -> Unit = {
    val modifier = Modifier.size(25.dp)
    Icon(
        painter = painterResource(R.drawable.envelope),
        contentDescription = null,
        modifier = modifier
    )
}

/**
 * Same Submit label as sliderSheetLambda1.
 */
internal val textInputSheetLambda2: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.Submit))
}
