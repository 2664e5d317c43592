package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

// Result callback of the search panel; the returned sheet is ignored.
val UbiMySIMCardsView_V2ShowSearchPanelResult: (UbiSearchProviderPanelDataSheet) -> Unit = {

}
