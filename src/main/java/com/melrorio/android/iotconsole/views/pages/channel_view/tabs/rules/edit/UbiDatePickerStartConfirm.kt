/*
 * Handles confirming the start time picker: it writes the picked hour and minute into the form's
 * start date, keeps that date's day, and closes the picker.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

import java.util.Calendar

@OptIn(ExperimentalMaterial3Api::class)
internal class UbiDatePickerStartConfirm(
    private val timePickerState: TimePickerState,
    private val ruleDataForm: MutableState<UbiRuleDataForm>,
    private val showTimePickerBegin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val c2 = Calendar.getInstance()
        c2.time = ruleDataForm.value.rStart.value
        // Seconds and milliseconds are kept, so 08:00:45 with 09:30 picked becomes 09:30:45.
        c2.set(Calendar.HOUR_OF_DAY, timePickerState.hour);
        c2.set(Calendar.MINUTE, timePickerState.minute)
        // A new Date is assigned rather than mutated in place, so the form's state sees the
        // change.
        ruleDataForm.value.rStart.value = c2.time;
        showTimePickerBegin.value = false
    }
}
