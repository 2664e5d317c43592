/*
 * Acts as a (Boolean) -> Unit callback that stores each received value in the given MutableState,
 * replacing the previous value.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.runtime.MutableState

internal class ChartLocatorExpandedHandler(private val isChartLocatorExpanded: MutableState<Boolean>): Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        isChartLocatorExpanded.value = value
    }
}
