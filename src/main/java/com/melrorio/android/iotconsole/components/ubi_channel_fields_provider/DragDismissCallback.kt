package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragDismissCallback(
    private val onClickDismiss: () -> Unit,
) : (PointerInputChange, Float) -> Unit {

    // A downward drag dismisses the panel.
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Zero or upward amounts do nothing; every downward event calls dismiss again.
        if (dragAmount > 0) {
            onClickDismiss()
            return
        }
    }

}
