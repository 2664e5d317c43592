package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.runtime.MutableState

/**
 * Only hides the picker, and end keeps its current value.
 */
fun endTimeDismissAction(
    showEndTimePickerState: MutableState<Boolean>
): () -> Unit = {
    showEndTimePickerState.value = false
}
