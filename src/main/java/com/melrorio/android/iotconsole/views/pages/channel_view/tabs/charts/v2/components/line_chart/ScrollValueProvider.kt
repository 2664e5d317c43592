/*
 * Exposes a ScrollState's current pixel position as a () -> Int, read fresh on each call.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.line_chart

import androidx.compose.foundation.ScrollState

internal class ScrollValueProvider(private val scrollState: ScrollState) : () -> Int {
    override fun invoke(): Int = scrollState.value
}
