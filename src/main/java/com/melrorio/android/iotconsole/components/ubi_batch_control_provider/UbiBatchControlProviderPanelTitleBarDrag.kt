/*
 * Watches vertical drags on the given pointer input scope and suspends while gestures are being
 * detected.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun UbiBatchControlProviderPanelTitleBarDrag(
    pointerInputScope: PointerInputScope,
    onClickDismiss: () -> Unit,
) {
    pointerInputScope.apply {
        // A downward drag on the title bar dismisses the panel
        detectVerticalDragGestures(onVerticalDrag = { _, dragAmount ->
            if (dragAmount > 0) {
                // This runs for every positive drag delta, so one continuous swipe can call
                // onClickDismiss several times.
                onClickDismiss()
            }
        })
    }
}
