/*
 * Function object that forwards every call straight to the dismiss callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

class DismissAction(private val onClickDismiss: () -> Unit) : () -> Unit {
	override fun invoke() {
		onClickDismiss()
	}
}
