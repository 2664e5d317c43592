/*
 * Flips useSummary in the shared misc state, keeping other fields.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

object ToggleUseSummary: () -> Unit by {
    misc.value = misc.value.copy(useSummary = !misc.value.useSummary)
}
