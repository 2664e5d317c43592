package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlin.math.abs

// Turns the scroll position into a fraction of the canvas width, skipping changes of one pixel or less.
internal class SlideOffsetEmitter(
    private val lastProcessedValue: Ref.IntRef,
    private val onScrollOffsetChangeBySlide: (Offset) -> Unit,
    private val canvasWidth: MutableState<Float>,
) {
    fun emit(offset: Int) {
        // The last value moves only when an emit happens, so steps of one pixel add up and emit
        // once they pass one pixel in total.
        if (abs(offset - lastProcessedValue.element) > 1) {
            lastProcessedValue.element = offset
            // Example: offset 300 on a 1200 px canvas gives 0.25. Any offset past the width clamps
            // to 1.
            val fraction = (offset / canvasWidth.value)
                .coerceIn(0f, 1f)
            onScrollOffsetChangeBySlide(Offset(fraction, 0f))
        }
    }
}
