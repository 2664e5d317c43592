/*
 * Handles confirming the end time picker: it writes the picked hour and minute into the form's end
 * date, keeps that date's day, and closes the picker.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

import java.util.Calendar

@OptIn(ExperimentalMaterial3Api::class)
internal class UbiDatePickerEndConfirm(
    private val timePickerStateEnd: TimePickerState,
    private val ruleDataForm: MutableState<UbiRuleDataForm>,
    private val showTimePickerEnd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val c2 = Calendar.getInstance()
        c2.time = ruleDataForm.value.rEnd.value
        // Seconds and milliseconds are kept, so 10:15:30 with 18:05 picked becomes 18:05:30.
        c2.set(Calendar.HOUR_OF_DAY, timePickerStateEnd.hour);
        c2.set(Calendar.MINUTE, timePickerStateEnd.minute)
        // A new Date is assigned rather than mutated in place, so the form's state sees the
        // change.
        ruleDataForm.value.rEnd.value = c2.time;
        showTimePickerEnd.value = false
    }
}
