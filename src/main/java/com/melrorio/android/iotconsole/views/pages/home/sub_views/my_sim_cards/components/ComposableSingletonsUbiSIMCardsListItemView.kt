package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.runtime.Composable

// Shared composable icon lambdas of the SIM card list item.
object ComposableSingletonsUbiSIMCardsListItemViewKt {

    /**
     * Each icon lambda is stored once in a val, so every list item reuses the same instance.
     */
    internal val lambda_1: @Composable () -> Unit = {
        IconActivated()
    }

    internal val lambda_2: @Composable () -> Unit = {
        IconRenew()
    }

    internal val lambda_3: @Composable () -> Unit = {
        IconChangePlan()
    }
}
