/*
 * Function object that forwards each invocation to the wrapped dismiss callback.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

internal class RegionsPanelDismissAction(
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
    }
}
