/*
 * Turns the pointer position during a drag into a locator cursor given as fractions of the canvas
 * size that ChartCanvasDraw stores, which it reads back to place the red bar.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputChange

internal class LocatorDragHandler(
    private val sizeState: MutableState<Size>,
    private val locatorCursor: MutableState<Offset>,
) : (PointerInputChange, Offset) -> Unit {

    override operator fun invoke(pointerChange: PointerInputChange, dragAmount: Offset) {
        // Clamping first keeps each fraction within 0 to 1; e.g. x of 1200 on a 1000 px wide
        // canvas becomes 1000, giving 1.0.
        val x = pointerChange.position.x.coerceIn(0f, sizeState.value.width)
        val y = pointerChange.position.y.coerceIn(0f, sizeState.value.height)

        locatorCursor.value = Offset(x = x / sizeState.value.width, y = y / sizeState.value.height)
    }
}
