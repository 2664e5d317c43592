/*
 * Sets the animation trigger true, then restores the shared text state to the initial string.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.runtime.MutableState

suspend fun animateAndResetTextValue(
    animateTrigger: MutableState<Boolean>,
    initValue: String,
    value: MutableState<String>
) {
    animateTrigger.value = true
    value.value = initValue
}
