/*
 * Sets the animation trigger, then copies the initial period and misc into period and misc, plus
 * customDate when the period is custom.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class InitStateEffect(
	private val animateTrigger: MutableState<Boolean>,
	private val initPeriod: Period,
	private val initMisc: Misc
) {

	suspend operator fun invoke(scope: CoroutineScope) {
		animateTrigger.value = true
		period.value = initPeriod
		misc.value = initMisc
		// Other periods leave customDate as it was.
		if (initPeriod is Period.Custom)
			customDate.value = initPeriod.date
	}
}
