/*
 * Callable that makes its given period the shared selected period.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

class SelectPeriod(private val periodItem: Period) : () -> Unit by {
    period.value = periodItem
}
