/*
 * Writes the given offset into the shared scroll state, replacing the previous value without
 * merging.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

fun onScrollOffsetChanged(
    scrollOffset: MutableState<Offset>,
    offset: Offset,
) {
    scrollOffset.value = offset
}
