/*
 * Returns a dismiss callback that closes the end time picker by clearing its visibility flag.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
fun LoopDatePickerActionEndHide(
    showTimePickerEnd: MutableState<Boolean>
): () -> Unit {
    return fun() {
        showTimePickerEnd.value = false
    }
}
