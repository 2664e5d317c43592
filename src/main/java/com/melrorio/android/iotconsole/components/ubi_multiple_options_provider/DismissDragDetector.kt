/*
 * Listens for vertical drags in a pointer-input scope and passes each drag step to
 * DragDismissHandler, which dismisses only on downward movement.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectDismissDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures(
        onVerticalDrag = DragDismissHandler(onClickDismiss)
    )
}
