package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context

import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

/**
 * SIM 卡续费或重新激活
 * @param context 上下文对象
 * @param simCard SIM 卡信息
 * @param onNavigate 路由导航
 */
@Suppress("FunctionName")
internal class RenewSimCardAction(
    private val context: Context,
    private val simCard: UbiSIMCard,
    private val onNavigate: (String) -> Unit
) {
    /**
     * Suspends for as long as onClickSIMRenewOrReactivate does, so the caller's coroutine scope
     * limits how long it runs.
     */
    suspend fun run() {
        onClickSIMRenewOrReactivate(context, simCard, onNavigate)
    }
}
