/*
 * Function object whose invocation just forwards to the wrapped auto-detect callback.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

internal class RegionsPanelAutoDetectClick(private val onClickAutoDetect: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        onClickAutoDetect()
    }
}
