package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragDismissHandler(private val onClickDismiss: () -> Unit) :
    (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Float) {
        // A positive vertical drag amount means the user dragged downward.
        if (amount > 0) {
            // Runs on every downward drag event, so one gesture can call dismiss several times.
            onClickDismiss()
        }
    }
}
