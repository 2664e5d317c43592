/*
 * Wraps the current customDate in a Custom period and selects it.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

object SetCustomPeriod: () -> Unit {
    override fun invoke() {
        period.value = Period.Custom(customDate.value)
    }
}
