/*
 * Holds a SIM card and, when invoked during composition, draws IconDataUsage for it, so the icon
 * can be passed as a slot.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

/**
 * SIM 卡列表图示插槽
 * @param simCard SIM 卡
 */
@Suppress("FunctionName")
internal class IconDataUsageSlot(private val simCard: UbiSIMCard) {
    @Composable
    operator fun invoke() {
        IconDataUsage(simCard)
    }
}
