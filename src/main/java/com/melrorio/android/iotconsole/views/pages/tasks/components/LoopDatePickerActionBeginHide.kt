/*
 * Returns a dismiss callback that closes the begin time picker by clearing its visibility flag.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
fun LoopDatePickerActionBeginHide(
    showTimePickerBegin: MutableState<Boolean>
): () -> Unit {
    return fun() {
        showTimePickerBegin.value = false
    }
}
