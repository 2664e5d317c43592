package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.util.Date

fun endPickedAction(
    datePickerState: DatePickerState,
    endState: MutableState<Date>,
    beginState: MutableState<Date>,
    showEndTimePickerState: MutableState<Boolean>
): () -> Unit = {
    Date(datePickerState.selectedDateMillis!!).also {
        setEnd(endState, it)

        // Keep begin <= end by pulling begin back to the newly picked end.
        if (getBegin(beginState) > getEnd(endState)) {
            setBegin(beginState, getEnd(endState))
        }
    }
    setShowEndTimePicker(showEndTimePickerState, false)
}
