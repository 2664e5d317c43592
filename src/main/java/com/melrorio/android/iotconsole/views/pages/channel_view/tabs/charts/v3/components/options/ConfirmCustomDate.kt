package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import java.util.Date

/**
 * selectedDateMillis must be non-null when this runs, or the !! throws. This does not select the
 * custom period.
 */
@OptIn(ExperimentalMaterial3Api::class)
class ConfirmCustomDate(private val datePickerState: DatePickerState) : () -> Unit by {
    customDate.value = Date(datePickerState.selectedDateMillis!!)
    showTimePicker.value = false
}
