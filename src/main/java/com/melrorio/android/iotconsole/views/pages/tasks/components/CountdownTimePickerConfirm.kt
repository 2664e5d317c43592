/*
 * Copies a confirmed time picker selection into the form's action_1_at date and then closes the
 * picker.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown

import java.util.Calendar

@OptIn(ExperimentalMaterial3Api::class)
fun countdownTimePickerConfirm(
    timePickerState: TimePickerState,
    dataForm: MutableState<UbiTaskDataFormCountdown>,
    showTimePicker: MutableState<Boolean>
) {
    // Calendar.getInstance uses the default time zone, so the picked hour and minute are applied
    // in local time.
    val calendar = Calendar.getInstance()
    calendar.time = dataForm.value.action_1_at.value
    // Only the hour and minute change, while the day, seconds and milliseconds are kept; for
    // example, 09:15:30 picked as 14:05 becomes 14:05:30 on the same day.
    calendar.set(Calendar.HOUR_OF_DAY, timePickerState.hour)
    calendar.set(Calendar.MINUTE, timePickerState.minute)
    dataForm.value.action_1_at.value = calendar.time
    // The picker is hidden only after the new time has been stored.
    showTimePicker.value = false
}
