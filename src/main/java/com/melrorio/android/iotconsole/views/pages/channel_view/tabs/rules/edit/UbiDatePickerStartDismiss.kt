/*
 * Handles dismissing the start time picker: it hides the picker and leaves the form's start date
 * unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.runtime.MutableState

internal class UbiDatePickerStartDismiss(
    private val showTimePickerBegin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTimePickerBegin.value = false
    }
}
