/*
 * Flips statisticVisible in the shared misc state, keeping other fields.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

object ToggleStatisticVisible : () -> Unit by {
    misc.value = misc.value.copy(statisticVisible = !misc.value.statisticVisible)
}
