/*
 * Content-type function that ignores its item and always returns null.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

object RegionsPanelNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
