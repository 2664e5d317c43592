/*
 * Sets the animation trigger, then seeds the shared period and misc states from initial values,
 * and customDate only for a custom period.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import androidx.compose.runtime.MutableState

class InitOptionsEffect(
    private val animateTrigger: MutableState<Boolean>,
    private val initPeriod: Period,
    private val initMisc: Misc
) {

    suspend operator fun invoke(){
        animateTrigger.value = true
        period.value = initPeriod
        misc.value = initMisc
        if (initPeriod is Period.Custom) {
            customDate.value = initPeriod.date
        }
    }
}
