/*
 * Handles dismissing the end time picker: it hides the picker and leaves the form's end date
 * unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.runtime.MutableState

internal class UbiDatePickerEndDismiss(
    private val showTimePickerEnd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTimePickerEnd.value = false
    }
}
