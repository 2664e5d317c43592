/*
 * Unfollows the SIM card at the selected index on the calling thread; a null selection or an index
 * outside simCards throws before unfollow is called.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.entities.sim_card.unfollow

internal fun unfollowSimCard(simCards: List<UbiSIMCard>, context: Context, selectedItemIndex: MutableState<Int?>) {
    val item = simCards[selectedItemIndex.value!!]
    item.unfollow(context)
}
