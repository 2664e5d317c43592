/*
 * Connects a Compose drag detector to the locator: only drag movement acts, each passed to
 * LocatorDragHandler to update the cursor, while start, end and cancel do nothing.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectLocatorDrag(
    sizeState: MutableState<Size>,
    locatorCursor: MutableState<Offset>,
) = detectDragGestures(
    onDragStart = {},
    onDragEnd = {},
    onDragCancel = {},
    onDrag = LocatorDragHandler(sizeState, locatorCursor)
)
