/*
 * Models what a help button shows: either text with a colour and an option to hide it when empty,
 * or any composable the caller supplies.
 */
package com.melrorio.android.iotconsole.components.misc

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

sealed class HelpButtonContent {
    /**
     * The textColor default is read from UbiAppStyle.styleSheet whenever a Text is built without a
     * colour.
     */
    data class Text(val text: String, val textColor: Color = UbiAppStyle.styleSheet.melroRioTextColor, val hideIfNoText: Boolean = true) : HelpButtonContent()
    data class View(val viewBuilder: @Composable () -> Unit) : HelpButtonContent()
}
