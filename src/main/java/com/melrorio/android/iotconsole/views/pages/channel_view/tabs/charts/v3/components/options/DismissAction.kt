/*
 * Wraps a dismiss callback as a function object that forwards each invocation.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

class DismissAction(
    private val onClickDismiss:()->Unit
) : () -> Unit {

    override fun invoke() {
        onClickDismiss()
    }
}
