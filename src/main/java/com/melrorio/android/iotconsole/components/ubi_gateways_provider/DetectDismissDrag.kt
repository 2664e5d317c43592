/*
 * Turns vertical drag gestures into dismiss callbacks and ignores any upward or zero movement.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Calls [onClickDismiss] whenever the pointer is dragged downwards.
 */
suspend fun PointerInputScope.detectDismissDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures(
        onVerticalDrag = { _, dragAmount ->
            if (dragAmount > 0) {
                // This fires on every downward drag event, so one swipe can call it several times:
                // a dragAmount of 12 fires it, but -5 does not.
                onClickDismiss()
            }
        }
    )
}
