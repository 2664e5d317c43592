/*
 * Turns a downward vertical drag into a dismiss callback for use inside a pointer input block.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.dismissOnVerticalDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures { _, dragAmount: Float ->
        if (dragAmount > 0) {
            // Fires for every positive drag delta, so one drag can call it many times.
            onClickDismiss.invoke()
        }
    }
}
