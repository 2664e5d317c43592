/*
 * Lets a vertical drag dismiss the panel. When used as a pointer-input block, it waits for
 * vertical drags and calls the dismiss callback for each drag step that moves down.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragGestureHandler(
    private val onClickDismiss: () -> Unit,
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(pointerInputScope: PointerInputScope) {
        // A downward drag dismisses the panel
        pointerInputScope.detectVerticalDragGestures(
            onVerticalDrag = { _: PointerInputChange, dragAmount: Float ->
                if (dragAmount > 0) {
                    // A positive dragAmount means the finger moved down. This fires on every such
                    // step, so one gesture can call it several times.
                    onClickDismiss()
                }
            }
        )
    }
}
