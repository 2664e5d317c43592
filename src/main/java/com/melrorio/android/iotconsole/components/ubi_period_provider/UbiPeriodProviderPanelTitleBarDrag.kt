package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Returns a drag handler that calls onClickDismiss on any positive drag amount and ignores zero or
 * negative amounts.
 */
fun titleBarDragAction(
    onClickDismiss: () -> Unit
): (PointerInputChange, Float) -> Unit =
    { _: PointerInputChange, dragAmount: Float ->
        if (dragAmount > 0) {
            onClickDismiss()
        }
    }
