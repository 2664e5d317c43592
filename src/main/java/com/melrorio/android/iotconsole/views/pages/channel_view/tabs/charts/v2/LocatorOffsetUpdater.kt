/*
 * Acts as an (Offset) -> Unit callback that writes each received offset into the given cursor
 * state, overwriting its previous value.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class LocatorOffsetUpdater(private val locatorCursor: MutableState<Offset>): Function1<Offset, Unit> {
    override fun invoke(value: Offset) {
        locatorCursor.value = value
    }
}
