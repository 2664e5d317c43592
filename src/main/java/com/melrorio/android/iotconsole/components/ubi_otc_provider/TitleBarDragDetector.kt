/*
 * Watches vertical drags on the title bar and dismisses on downward movement, ignoring upward
 * drags.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 *
 * Description: Monitor drag events of the title bar
 */
interface TitleBarDragDetector {
    suspend operator fun PointerInputScope.invoke()
}

class TitleBarDragDetectorImpl constructor(private val onClickDismiss: () -> Unit) : TitleBarDragDetector {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures { _, dragAmount ->
            if (dragAmount > 0) {
                // Runs for every downward drag event, so one gesture can call the dismiss callback
                // several times.
                onClickDismiss()
            }
        }
    }
}
