package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.foundation.lazy.LazyListScope

internal object SimCardsLazyColumnContent : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Emits a single header item; no card rows are added here.
        lazyColumn.item { SimCardsLazyColumnHeaderContent() }
    }
}
