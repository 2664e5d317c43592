/*
 * Wraps a SIM card deletion as a plain () -> Unit, so it can be passed as a click callback; each
 * call launches deleteSimCardsFlow in the given scope and returns at once.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteSimCardsAction(private val scope: CoroutineScope,
                                    private val context: Context,
                                    private val simCards: List<UbiSIMCard>,
                                    private val selectedItemIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        launchDelete()
    }

    private fun launchDelete() {
        // The job belongs to scope, so cancelling that scope also cancels a pending deletion.
        scope.launch {
            deleteSimCardsFlow(context, simCards, selectedItemIndex)
        }
    }
}
