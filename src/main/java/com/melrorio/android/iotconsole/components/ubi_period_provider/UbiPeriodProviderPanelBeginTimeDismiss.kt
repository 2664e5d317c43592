package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.runtime.MutableState

/**
 * Returns a callback that hides the begin picker by clearing its show flag.
 */
fun beginTimeDismissAction(
    showBeginTimePickerState: MutableState<Boolean>
): () -> Unit = {
    showBeginTimePickerState.value = false
}
