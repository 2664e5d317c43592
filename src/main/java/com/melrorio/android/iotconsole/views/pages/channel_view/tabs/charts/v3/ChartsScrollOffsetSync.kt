package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Scroll the charts view with the given offsetX. The scrolling action happens when
 * the given offsetX differs from the [lastProcessedOffsetX] by more than the tolerance (currently 1).
 */
fun syncScrollOffset(
    offsetX: Int,
    lastProcessedOffsetX: Ref.IntRef,
    chartCanvasWidth: MutableState<Float>,
    scrollOffset: MutableState<Offset>
) {
    val dragOffsetChangeTolerance = 1
    // Moves of 1 pixel or less are ignored and do not advance lastProcessedOffsetX.
    if (abs(offsetX - lastProcessedOffsetX.element) > dragOffsetChangeTolerance) {
        lastProcessedOffsetX.element = offsetX
        // Fraction of canvas width, clamped to 0..1; offset 150 on a 600-wide canvas gives 0.25.
        val rangeXToScale = (offsetX.toFloat() / chartCanvasWidth.value).coerceIn(0.0f, 1.0f)
        scrollOffset.value = Offset(rangeXToScale, 0f)
    }
}
