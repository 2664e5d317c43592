/*
 * Fires onClickDismiss on every vertical drag movement, so one drag gesture can call it many
 * times.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectDismissDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures(
        onVerticalDrag = { _, _ -> onClickDismiss() }
    )
}
