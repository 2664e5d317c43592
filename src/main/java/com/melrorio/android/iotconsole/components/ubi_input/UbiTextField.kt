package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both textField spacers are 30 dp. A top-level val is built once and shared by every use.
 */
internal val textFieldLambda1: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}

internal val textFieldLambda2: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}
