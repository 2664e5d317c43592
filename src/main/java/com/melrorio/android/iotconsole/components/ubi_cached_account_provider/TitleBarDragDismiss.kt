/*
 * Turns vertical drags on a pointer input area into dismiss calls.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.titleBarDragDismiss(
    onClickDismiss: () -> Unit,
) {
    detectVerticalDragGestures(
        onVerticalDrag = { _, dragAmount ->
            // Dragging the title bar downwards dismisses the panel
            if (dragAmount > 0) {
                // Runs once for each drag event with a positive delta, so one gesture can call it
                // several times.
                onClickDismiss()
            }
        },
    )
}
