/*
 * Draws button label text at a fixed 14sp in the caller's colour; its RowScope receiver means it
 * can only be called inside a Row.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.UbiButtonText(text: String, textColor: Color) {
    Text(
        text = text,
        color = textColor,
        fontSize = 14.sp,
    )
}
