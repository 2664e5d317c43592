/*
 * Content-type function for list items: it reads items[index], which throws when out of range, and
 * always returns null.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

internal class SafetyInterlockItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item: Any = items[index]
        return null
    }
}
