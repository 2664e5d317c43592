/*
 * Suspends while waiting for vertical drags in a pointer input scope, passing each drag event to a
 * gesture built from the dismiss callback.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.awaitTitleBarDrag(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures(onVerticalDrag = TitleBarDismissGesture(onClickDismiss = onClickDismiss))
}
