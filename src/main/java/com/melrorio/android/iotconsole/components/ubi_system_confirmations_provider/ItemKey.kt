/*
 * Computes a list key for an index by passing the index and its item to key.
 */
package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

class ItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
