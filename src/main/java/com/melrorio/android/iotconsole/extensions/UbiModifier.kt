package com.melrorio.android.iotconsole.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Scales the given size by the user's font scale setting
@Composable
fun scaledSize(size: Int = 15): Dp {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current

    return (configuration.fontScale * size).dp
}
