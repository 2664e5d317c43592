/*
 * Turns a per-item key lambda into an index lookup over the given list.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

class RegionsPanelItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
