/*
 * Draws the prebuilt card lambda at a given index as an item of a lazy grid.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * SIM 卡网格列表单元项
 * @param items 单元卡片集合
 */
@Suppress("FunctionName")
internal class SimCardGridItem(private val items: List<@Composable () -> Unit>) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        items[index]()
    }
}
