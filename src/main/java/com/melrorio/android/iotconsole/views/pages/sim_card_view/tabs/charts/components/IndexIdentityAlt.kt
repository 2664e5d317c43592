/*
 * Maps each index to itself, so an index of 3 gives 3.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

internal object IndexIdentityAlt : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
