/*
 * A vertical drag callback that dismisses on downward movement.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import androidx.compose.ui.input.pointer.PointerInputChange

internal class DismissOnDragHandler(
    private val onClickDismiss: () -> Unit,
) : (PointerInputChange, Float) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // A positive amount means downward, so every such step calls dismiss again during one
        // drag.
        if (dragAmount > 0) {
            onClickDismiss()
        }
    }
}
