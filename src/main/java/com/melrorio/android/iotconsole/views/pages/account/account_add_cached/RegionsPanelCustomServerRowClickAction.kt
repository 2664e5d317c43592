/*
 * Function object that forwards each invocation once to the wrapped custom-server callback.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

internal class RegionsPanelCustomServerRowClickAction(
    private val onClickCustomServer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onClickCustomServer()
    }
}
