package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api

import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
class ConfirmDatePicker(private val datePickerState: DatePickerState): () -> Unit {
    override fun invoke() {
        // Does nothing when no date is selected, and the picker then stays open.
        customDate.value = datePickerState.selectedDateMillis?.let { Date(it) } ?: return
        showTimePicker.value = false
    }

}
