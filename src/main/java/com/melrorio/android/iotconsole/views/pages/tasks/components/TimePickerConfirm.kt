/*
 * The confirm callback of a Material 3 time picker, which writes the picked time into the form's
 * action_1_at date and clears the flag that shows the picker.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

import java.util.Calendar

@OptIn(ExperimentalMaterial3Api::class)
internal class TimePickerConfirm(
    private val timePickerState: TimePickerState,
    private val dataFormState: MutableState<UbiTaskDataFormSchedule>,
    private val showTimePickerState: MutableState<Boolean>
) : () -> Unit {
    // Applies the picked hour and minute to the action date, then closes the picker
    override fun invoke() {
        val calendar = Calendar.getInstance()
        // Seeding the calendar with the stored date keeps its day and seconds, so a stored
        // 09:40:30 with 14:15 picked becomes 14:15:30 on the same day.
        calendar.time = dataFormState.value.action_1_at.value
        calendar.set(Calendar.HOUR_OF_DAY, timePickerState.hour)
        calendar.set(Calendar.MINUTE, timePickerState.minute)
        dataFormState.value.action_1_at.value = calendar.time
        showTimePickerState.value = false
    }
}
