/*
 * Flips the shared locator expanded flag each time it is invoked, for use as a click callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.runtime.MutableState

internal class LocatorCollapseToggle(
    private val isChartLocatorExpanded: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        isChartLocatorExpanded.value = !isChartLocatorExpanded.value
    }
}
