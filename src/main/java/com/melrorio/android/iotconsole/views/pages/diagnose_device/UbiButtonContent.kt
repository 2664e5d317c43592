/*
 * Draws a single 14 sp text label in a colour the caller chooses, as a composable content block
 * that receives a RowScope it never uses.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class UbiButtonContent(
    private val text:String,
    private val textColor:Color,
):@Composable (RowScope) -> Unit{
    @Composable
    override fun invoke(button: RowScope) {
        Text(
            text = text,
            color = textColor,
            fontSize = 14.sp
        )
    }

}
