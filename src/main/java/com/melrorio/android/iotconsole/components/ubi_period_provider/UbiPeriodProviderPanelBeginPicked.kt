/*
 * Builds the confirm callback for the begin picker, which stores the selected date as begin, moves
 * end up to begin if end now falls earlier, then clears the show flag.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
fun beginPickedAction(
    datePickerState: DatePickerState,
    beginState: MutableState<Date>,
    endState: MutableState<Date>,
    showBeginTimePickerState: MutableState<Boolean>
): () -> Unit = {
    Date(datePickerState.selectedDateMillis!!).also {
        beginState.value = it

        // Keeps begin no later than end, e.g. begin 10 with end 5 sets end to 10.
        if (beginState.value > endState.value) {
            endState.value = beginState.value
        }
    }
    showBeginTimePickerState.value = false
}
