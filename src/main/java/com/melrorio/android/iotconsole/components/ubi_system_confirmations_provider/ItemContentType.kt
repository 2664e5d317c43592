package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

class ItemContentType(private val items: List<Any>) : (Int) -> Any? {
    // Items have no content type; the item is only looked up
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws, even though the value is discarded.
        items[index]
        return null
    }
}
