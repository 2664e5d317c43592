package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.util.Date

fun beginPickedAction(
    datePickerState: DatePickerState,
    beginState: MutableState<Date>,
    endState: MutableState<Date>,
    showBeginTimePickerState: MutableState<Boolean>
): () -> Unit = {
    Date(datePickerState.selectedDateMillis!!).also {
        setBegin(beginState, it)

        // Keep begin <= end by moving end up to the newly picked begin.
        if (getBegin(beginState) > getEnd(endState)) {
            setEnd(endState, getBegin(beginState))
        }
    }
    setShowBeginTimePicker(showBeginTimePickerState, false)
}
