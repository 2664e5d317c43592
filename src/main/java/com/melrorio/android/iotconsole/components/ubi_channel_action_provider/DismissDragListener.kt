/*
 * Builds a vertical drag handler that dismisses on downward movement.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import androidx.compose.ui.input.pointer.PointerInputChange

internal fun dismissDragListener(
    onClickDismiss: () -> Unit,
    ): (change: PointerInputChange, dragAmount: Float) -> Unit = {
        _, dragAmount ->
    if (dragAmount > 0) {
        onClickDismiss()
    }
}
