/*
 * Calls the dismiss callback on each downward vertical drag event, so a single swipe can call it
 * many times.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectDismissDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures(
        onVerticalDrag = { _, dragAmount ->
            if (dragAmount > 0) {  // down
                onClickDismiss()
            }
        }
    )
}
