package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context

import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard

/**
 * SIM 卡换套餐
 * @param context 上下文对象
 * @param simCard SIM 卡信息
 * @param onNavigate 路由导航
 */
@Suppress("FunctionName")
internal class ChangePlanAction(
    private val context: Context,
    private val simCard: UbiSIMCard,
    private val onNavigate: (String) -> Unit
) {
    /**
     * Suspends for as long as onClickSIMChangePlan does. onNavigate is passed through unchanged.
     */
    suspend fun run() {
        onClickSIMChangePlan(context, simCard, onNavigate)
    }
}
