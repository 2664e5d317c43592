/*
 * Calls the dismiss callback for each downward drag step and ignores upward ones, so one drag may
 * call it several times.
 */
package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.dismissOnVerticalDrag(onDismissRequest: () -> Unit) {
    detectVerticalDragGestures { _, dragAmount ->
        if (dragAmount > 0) {
            onDismissRequest()
        }
    }
}
