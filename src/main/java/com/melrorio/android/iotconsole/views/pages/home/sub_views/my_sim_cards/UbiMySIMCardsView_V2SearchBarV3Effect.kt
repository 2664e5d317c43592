/*
 * Suspending wrapper that hands the read-only search provider state and the writable panel sheet
 * straight to UbiMySIMCardsView_V2showSearchPanel, adding no logic of its own.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderState

// Launched from the search bar to open the search panel.
suspend fun UbiMySIMCardsView_V2SearchBarV3Effect(
    searchProviderState:State<UbiSearchProviderState>,
    search: MutableState<UbiSearchProviderPanelDataSheet>
) {
    // Passing the MutableState, not its value, lets the callee replace the panel sheet the caller
    // holds.
    UbiMySIMCardsView_V2showSearchPanel(searchProviderState, search)
}
