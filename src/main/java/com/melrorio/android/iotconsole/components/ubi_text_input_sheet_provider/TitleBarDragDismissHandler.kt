/*
 * Adapts a (PointerInputChange, Float) drag callback into the sheet's dismiss action.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.ui.input.pointer.PointerInputChange

internal class TitleBarDragDismissHandler(private val onClickDismiss: () -> Unit): (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Any downward drag dismisses the sheet
        if (dragAmount > 0f) {
            onClickDismiss()
        }
    }
}
