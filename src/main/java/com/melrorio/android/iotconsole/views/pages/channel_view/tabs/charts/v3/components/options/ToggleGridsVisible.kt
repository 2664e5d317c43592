/*
 * Flips gridsVisible in the shared misc state, keeping other fields.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

object ToggleGridsVisible : () -> Unit by {
    misc.value = misc.value.copy(gridsVisible = !misc.value.gridsVisible)
}
