/*
 * Turns a per-item content-type lambda into an index lookup; an out-of-range index throws.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

class RegionsPanelItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
