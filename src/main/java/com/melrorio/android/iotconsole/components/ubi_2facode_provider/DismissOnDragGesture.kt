/*
 * A pointer-input block that watches vertical drags and passes each drag step to
 * DismissOnDragHandler, which calls the dismiss callback on downward movement.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DismissOnDragGesture(
    private val onClickDismiss: () -> Unit,
) : suspend (PointerInputScope) -> Unit {

    override suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectVerticalDragGestures(
            onVerticalDrag = DismissOnDragHandler(onClickDismiss)
        )
    }
}
