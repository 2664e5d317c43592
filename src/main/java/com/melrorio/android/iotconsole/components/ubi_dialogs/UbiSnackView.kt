package com.melrorio.android.iotconsole.components.ubi_dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One snack: the message in white on the given background, with no action button.
 */
@Composable
fun UbiSnackView(snackbarData: SnackbarData, backgroundColor: Color) {
    Snackbar(
        modifier = Modifier.padding(12.dp),
        backgroundColor = backgroundColor,
        contentColor = Color.White
    ) {
        Text(text = snackbarData.message)
    }
}
