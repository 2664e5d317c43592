/*
 * Clears the selection by setting the shared index state to null whenever this object is called as
 * a function.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.runtime.MutableState

internal class ClearSimCardSelection(
    private val selectedItemIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        selectedItemIndex.value = null
    }
}
