/*
 * Wraps a callback as a no-argument function object that runs it on each call.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

internal class DismissAction(private val onClickDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        onClickDismiss()
    }
}
