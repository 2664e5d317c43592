/*
 * Sets showTimePicker; ConfirmDatePicker or HideTimePicker clears it again.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

object ShowTimePicker: () -> Unit {
    override fun invoke() {
        showTimePicker.value = true
    }
}
