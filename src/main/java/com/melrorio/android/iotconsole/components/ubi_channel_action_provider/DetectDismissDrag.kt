/*
 * Starts a vertical drag detector on this pointer scope that calls the dismiss callback when the
 * user drags downward.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDismissDrag(
    onClickDismiss: () -> Unit,
) {
    detectVerticalDragGestures(onVerticalDrag = dismissDragListener(onClickDismiss))
}
