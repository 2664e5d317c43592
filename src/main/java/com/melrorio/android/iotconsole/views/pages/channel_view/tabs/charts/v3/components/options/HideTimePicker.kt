/*
 * Callable that clears the shared flag, closing the time picker.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

object HideTimePicker : () -> Unit by {
    showTimePicker.value = false
}
