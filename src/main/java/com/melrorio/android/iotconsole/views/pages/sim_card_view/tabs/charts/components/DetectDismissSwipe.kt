/*
 * Installs a vertical-drag detector whose per-movement handler is DismissOnSwipe, so downward
 * movement calls onClickDismiss; it suspends while gestures are handled.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDismissSwipe(
    onClickDismiss: () -> Unit
) {
    detectVerticalDragGestures(
        onVerticalDrag = DismissOnSwipe(
            onClickDismiss = onClickDismiss
        )
    )
}
