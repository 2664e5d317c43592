package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragDismissCallback(
    private val onClickDismiss: () -> Unit,
) : (PointerInputChange, Float) -> Unit {

    // Cleared at each drag start, so one swipe dismisses once.
    var dismissed = false

    // A downward drag dismisses the panel.
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Zero or upward amounts do nothing; only the first downward event of a swipe calls dismiss.
        if (dragAmount > 0 && !dismissed) {
            dismissed = true
            onClickDismiss()
            return
        }
    }

}
