/*
 * A no-argument callback that hides the time picker by clearing its shared flag.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.runtime.MutableState

internal class HideTimePicker(
    private val showTimePickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTimePickerState.value = false
    }
}
