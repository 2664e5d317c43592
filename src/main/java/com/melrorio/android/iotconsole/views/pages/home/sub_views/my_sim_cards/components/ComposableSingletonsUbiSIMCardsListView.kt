package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView

// List item shown when there are no SIM cards.
object ComposableSingletonsUbiSIMCardsListViewKt {

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as a lazy list item's
     * content.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        UbiEmptyDataView()
    }
}
