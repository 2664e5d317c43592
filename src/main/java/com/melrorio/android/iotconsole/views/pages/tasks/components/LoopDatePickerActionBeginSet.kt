/*
 * Returns the confirm callback for the begin time picker: it writes the picked hour and minute
 * into the loop form's action begin date, then closes the picker.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop
import java.util.Calendar

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("FunctionName")
internal fun LoopDatePickerActionBeginSet(
    timePickerState: TimePickerState,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    showTimePickerBegin: MutableState<Boolean>
): () -> Unit {
    return fun() {
        val calendar: Calendar = Calendar.getInstance()
        // Starting from the stored date keeps its day, seconds and milliseconds, so a stored 08:15
        // with a picked 21:40 becomes 21:40 on the same day.
        calendar.time = dataForm.value.actionBegin.value
        calendar.set(Calendar.HOUR_OF_DAY, timePickerState.hour)
        calendar.set(Calendar.MINUTE, timePickerState.minute)
        dataForm.value.actionBegin.value = calendar.time
        showTimePickerBegin.value = false
    }
}
