/*
 * Returns a callback that writes each selected item's value into the shared anchor date state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.AnchorDate
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.Item

/**
 * on anchor date selected
 */
fun anchorDateSelected(anchorDate: MutableState<AnchorDate>): (Item) -> Unit {
    return {
        // Throws if the item's value is null or not an AnchorDate.
        anchorDate.value = it.value as AnchorDate
    }
}
