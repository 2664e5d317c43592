/*
 * Turns an (index, item) key function into an index-only one by reading items[index] first.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
