/*
 * Computes an item's key by passing the index and items[index] to key; an out-of-range index
 * throws.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

internal class ItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
