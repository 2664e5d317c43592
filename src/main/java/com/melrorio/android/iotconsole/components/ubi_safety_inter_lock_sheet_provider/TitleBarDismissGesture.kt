/*
 * Returns a drag handler that calls onClickDismiss only for positive drag amounts, ignoring the
 * pointer change.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import androidx.compose.ui.input.pointer.PointerInputChange

@Suppress("FunctionName")
internal fun TitleBarDismissGesture(
    onClickDismiss: () -> Unit
) = { _: PointerInputChange,
      dragAmount: Float ->
    if (dragAmount > 0f) {
        onClickDismiss()
    }
}
