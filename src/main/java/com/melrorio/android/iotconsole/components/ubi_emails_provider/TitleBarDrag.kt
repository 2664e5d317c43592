/*
 * Every vertical drag event with a positive, downward amount calls onClickDismiss, so one gesture
 * may call it several times.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTitleBarDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures { _, dragAmount ->
        if (dragAmount > 0.0f) {
            onClickDismiss()
        }
    }
}
