package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Each vertical drag delta goes to TitleBarDragDismissHandler, which holds the dismiss callback.
 */
suspend fun PointerInputScope.titleBarDragGestures(onClickDismiss: () -> Unit) {
    detectVerticalDragGestures(onVerticalDrag = TitleBarDragDismissHandler(onClickDismiss))
}
