/*
 * Invoking an instance starts a coroutine in the given scope that builds a ChangePlanAction from
 * the held values and runs it.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context

import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal class ChangePlanLaunch(
    private val scope: CoroutineScope,
    private val context: Context,
    private val simCard: UbiSIMCard,
    private val onNavigate: (String) -> Unit
) {
    operator fun invoke() {
        // Returns at once; the action stops if the scope is cancelled.
        scope.launch {
            ChangePlanAction(context, simCard, onNavigate).run()
        }
    }
}
