/*
 * Overwrites the scroll state with the given offset, the same write onScrollOffsetChanged does,
 * with no comparison against the stored value.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

fun onScrollOffsetChangedFromList(
    scrollOffset: MutableState<Offset>,
    offset: Offset,
) {
    scrollOffset.value = offset
}
