/*
 * Builds the confirm callback for the end picker, which stores the selected date as end, moves
 * begin back to end if begin now falls later, then clears the show flag.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
fun endPickedAction(
    datePickerState: DatePickerState,
    endState: MutableState<Date>,
    beginState: MutableState<Date>,
    showEndTimePickerState: MutableState<Boolean>
): () -> Unit = {
    Date(datePickerState.selectedDateMillis!!).also {
        endState.value = it

        // Keeps begin no later than end, e.g. end 5 with begin 10 sets begin to 5.
        if (beginState.value > endState.value) {
            beginState.value = endState.value
        }
    }
    showEndTimePickerState.value = false
}
