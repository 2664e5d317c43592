/*
 * Builds each item's key by passing the index and items[index] to the supplied key function.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

internal class SafetyInterlockItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
