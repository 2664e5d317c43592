/*
 * Sets the shared period to a custom one using customDate's current value.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

object SelectCustomPeriod : () -> Unit by {
    period.value = Period.Custom(customDate.value)
}
