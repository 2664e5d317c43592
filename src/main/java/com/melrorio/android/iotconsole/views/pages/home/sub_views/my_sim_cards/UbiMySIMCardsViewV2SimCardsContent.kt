/*
 * Shows a loading placeholder while the simCards state is null and shows the SIM card list
 * otherwise. The list receives the current search sheet and a setter that writes the user's choice
 * back into the search state.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components.UbiSIMCardsListView

internal class UbiMySIMCardsViewV2SimCardsContent(
    var onNavigate: (String) -> Unit,
    var search: MutableState<UbiSearchProviderPanelDataSheet>,
    var simCards: MutableState<List<UbiSIMCard>?>
) {
    @Composable
    operator fun invoke() {
        // Show a placeholder until the SIM card list has been loaded
        if (simCards.value != null) {
            // An empty list is not null, so it reaches the list view rather than the placeholder.
            val listState =  simCards.value!!

            UbiSIMCardsListView(
                simCards = listState,
                sheet = search.value,
                onNavigate = onNavigate,
                onSearchChange = remember(search) {
                    // Keyed on the search state object, so the same setter instance is reused
                    // until a different MutableState is passed.
                    UbiMySIMCardsViewV2SheetSelect(search)
                }
            )
        }else{
            UbiLoadingPlaceHolderView()
        }

    }
}
