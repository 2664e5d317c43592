/*
 * Function object that, when invoked, passes the stored timezone and submit callback to goAhead.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import com.melrorio.android.iotconsole.entities.UbiTimezone

class SubmitAction(
	private val timezone: UbiTimezone,
	private val onSubmit: (period: Period, misc: Misc) -> Unit
) : () -> Unit {
	override fun invoke() {
		goAhead(timezone, onSubmit)
	}

}
