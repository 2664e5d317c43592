/*
 * Wraps a search-change callback as a function object that passes each panel data sheet to it
 * unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

internal class SearchChangeHandler(
    private val onSearchChange: (UbiSearchProviderPanelDataSheet) -> Unit,
) : (UbiSearchProviderPanelDataSheet) -> Unit {
    override fun invoke(p1: UbiSearchProviderPanelDataSheet) {
        onSearchChange(p1)
    }
}
