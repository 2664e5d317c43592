/*
 * Installs a vertical drag detector whose handler calls onClickDismiss on downward movement,
 * suspending while the pointer input stays active.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTitleBarDismissDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures(
        onVerticalDrag = dismissOnPositiveDrag(onClickDismiss)
    )
}
