/*
 * Builds the content lambda for each row of a lazy list of SIM cards. For an index, it renders
 * that card's list item view. A long press on the row writes the row's index into the selection
 * state.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

/**
 * The index passed to content must lie within cards. Every row gets the same context and
 * onNavigate callback unchanged.
 */
internal class SimCardItemContent(
    private val context: Context,
    private val cards: List<UbiSIMCard>,
    private val onNavigate: (String) -> Unit,
    private val selectedItemIndex: MutableState<Int?>
) {
    // Content of one list item; the item's callback stores its index as the selection.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        UbiSIMCardsListItemView(
            context = context,
            simCard = cards[index],
            onNavigate = onNavigate,
            onLongPress = { selectedItemIndex.value = index }
        )
    }
}
