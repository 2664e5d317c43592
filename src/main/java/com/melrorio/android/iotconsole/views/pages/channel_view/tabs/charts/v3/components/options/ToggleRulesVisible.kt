/*
 * Flips rulesVisible in the shared misc state, keeping other fields.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

object ToggleRulesVisible : () -> Unit by {
    misc.value = misc.value.copy(rulesVisible = !misc.value.rulesVisible)
}
