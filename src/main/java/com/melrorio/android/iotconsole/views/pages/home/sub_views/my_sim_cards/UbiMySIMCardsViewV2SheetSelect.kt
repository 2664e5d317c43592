/*
 * A callback object that writes whatever panel data sheet it receives into the shared search
 * state, so later reads of search.value see that selection.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

internal class UbiMySIMCardsViewV2SheetSelect(
    var search: MutableState<UbiSearchProviderPanelDataSheet>
) : (UbiSearchProviderPanelDataSheet) -> Unit {
    override fun invoke(it: UbiSearchProviderPanelDataSheet) {
        search.value = it
    }
}
