package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * Identical to pickerLambda3; both give a 30 dp gap.
 */
internal val pickerLambda1: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}

/**
 * The tint follows the theme's content color for the background, so the chevron tracks the active
 * palette. A null description keeps it out of accessibility readout.
 */
internal val pickerLambda2: @Composable () -> Unit = {
    val modifier = Modifier.size(20.dp)
    val tint =
        MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background)
    Icon(
        painter = painterResource(R.drawable.chevron_down),
        contentDescription = null,
        modifier = modifier,
        tint = tint
    )
}

internal val pickerLambda3: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}
