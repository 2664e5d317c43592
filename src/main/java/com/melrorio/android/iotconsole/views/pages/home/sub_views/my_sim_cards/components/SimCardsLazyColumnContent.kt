package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.foundation.lazy.LazyListScope

internal object SimCardsLazyColumnContent : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Emits the single empty-data item; no card rows are added here.
        lazyColumn.item(content = ComposableSingletonsUbiSIMCardsListViewKt.lambda_1)
    }
}
