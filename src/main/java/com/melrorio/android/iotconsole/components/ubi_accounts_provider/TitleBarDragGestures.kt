/*
 * Suspending pointer-input block that listens for vertical drag gestures and forwards them to a
 * dismiss callback.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Dismisses the panel when the title bar is dragged downwards.
internal class TitleBarDragGestures(
    private val onClickDismiss: () -> Unit
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectVerticalDragGestures(
            onVerticalDrag = { _, dragAmount ->
                if (dragAmount > 0f) onClickDismiss()
            }
        )
    }
}
