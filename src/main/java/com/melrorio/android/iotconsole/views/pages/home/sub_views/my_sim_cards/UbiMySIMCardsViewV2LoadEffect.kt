/*
 * Wraps a call to loadData, passing the stored context and SIM card state, as a suspending
 * function that takes a Context.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

internal class UbiMySIMCardsViewV2LoadEffect(
    var context: Context,
    var simCards: MutableState<List<UbiSIMCard>?>
) : suspend (Context) -> Unit {
    /**
     * The Context argument is not used.
     */
    override suspend fun invoke(it: Context) {
        loadData(context, simCards)
    }
}
