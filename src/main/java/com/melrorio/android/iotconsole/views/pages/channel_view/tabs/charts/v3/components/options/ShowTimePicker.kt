/*
 * Callable that sets the shared flag that opens the time picker.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

object ShowTimePicker : () -> Unit by {
    showTimePicker.value = true
}
