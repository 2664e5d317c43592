/*
 * Passes the text state's current string to the onSubmit callback once.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.runtime.MutableState

suspend fun submitTextValue(
    onSubmit: (String) -> Unit,
    value: MutableState<String>
) {
    onSubmit(value.value)
}
