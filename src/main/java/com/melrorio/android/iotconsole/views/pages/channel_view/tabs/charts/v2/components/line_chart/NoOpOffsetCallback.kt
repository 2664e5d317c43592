/*
 * A shared (Offset) -> Unit callback that ignores every offset, for callers needing no handler.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart

import androidx.compose.ui.geometry.Offset

internal object NoOpOffsetCallback : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Intentionally do nothing
    }
}
