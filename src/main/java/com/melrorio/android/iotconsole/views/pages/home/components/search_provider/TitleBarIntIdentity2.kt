/*
 * Identity function on Int that returns its argument unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

internal object TitleBarIntIdentity2 : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
