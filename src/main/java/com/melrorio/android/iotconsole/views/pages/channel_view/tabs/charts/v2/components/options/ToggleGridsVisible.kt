/*
 * Flips gridsVisible by assigning misc a copy with only that field inverted.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

object ToggleGridsVisible: () -> Unit {
    override fun invoke() {
        misc.value = misc.value.copy(gridsVisible = misc.value.gridsVisible.not())
    }

}
