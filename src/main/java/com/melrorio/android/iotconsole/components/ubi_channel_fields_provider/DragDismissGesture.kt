/*
 * Pointer-input block that detects vertical drags and hands each drag event to a
 * DragDismissCallback.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragDismissGesture(
    private val onClickDismiss: () -> Unit,
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        val callback = DragDismissCallback(onClickDismiss)
        // Resetting the flag at each drag start lets every new swipe dismiss once.
        scope.detectVerticalDragGestures(
            onDragStart = { callback.dismissed = false },
            onVerticalDrag = callback
        )
    }

}
