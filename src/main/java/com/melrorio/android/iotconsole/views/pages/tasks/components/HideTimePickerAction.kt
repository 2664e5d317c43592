package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.runtime.MutableState

// Closes the time picker of the countdown date picker.
internal class HideTimePickerAction(private val showTimePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Writing the shared state lets Compose recompose without the picker.
        showTimePicker.value = false
    }
}
