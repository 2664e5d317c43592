/*
 * String callback writing each received text into the held state, replacing its previous value.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.runtime.MutableState

internal class TextValueSetter(
    private val value: MutableState<String>
):  (String) -> Unit {
    override fun invoke(text: String) {
        value.value = text
    }
}
