package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

// Items carry no content type; the item is still looked up by index.
internal class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
