package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import java.util.Date

/**
 * Does nothing when no date is selected, and the picker then stays open. This does not select the
 * custom period.
 */
@OptIn(ExperimentalMaterial3Api::class)
class ConfirmCustomDate(private val datePickerState: DatePickerState) : () -> Unit by {
    datePickerState.selectedDateMillis?.let {
        customDate.value = Date(it)
        showTimePicker.value = false
    }
}
