/*
 * Closes the time picker by clearing the shared showTimePicker flag.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

object HideTimePicker: () -> Unit {
    override fun invoke() {
        showTimePicker.value = false
    }

}
