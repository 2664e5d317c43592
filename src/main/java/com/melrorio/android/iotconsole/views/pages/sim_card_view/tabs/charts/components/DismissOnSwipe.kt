/*
 * Matches the onVerticalDrag signature, so it can be passed straight to
 * detectVerticalDragGestures.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import androidx.compose.ui.input.pointer.PointerInputChange

// Dismisses when the drag moves downwards.
internal class DismissOnSwipe(
    private val onClickDismiss: () -> Unit
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, offsetY: Float) {
        // This runs on every drag movement, so one swipe may call onClickDismiss several times;
        // zero and upward deltas are ignored.
        if (offsetY > 0) onClickDismiss()
    }
}
