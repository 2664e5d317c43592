/*
 * Deletes the SIM card at the currently selected position of the given list, as a suspend block
 * run inside a coroutine scope.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.entities.sim_card.delete
import kotlinx.coroutines.CoroutineScope

internal class DeleteSelectedSimCard(
    private val simCards: List<UbiSIMCard>,
    private val context: Context,
    private val selectedItemIndex: MutableState<Int?>
) {
    /**
     * The index is read when the block runs, not when it is built; it must be non-null and within
     * simCards.
     */
    val block: suspend CoroutineScope.() -> Unit = {
        val index = selectedItemIndex.value
        simCards[index!!].delete(context)
    }
}
