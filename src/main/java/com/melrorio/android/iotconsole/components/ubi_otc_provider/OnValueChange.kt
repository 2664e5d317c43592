/*
 * Writes each new input string straight into a shared state, so the field shows exactly what was
 * typed.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.runtime.MutableState

/**
 *
 * Description: Input field change
 */
interface OnValueChange : (String) -> Unit

internal class OnValueChangeImpl(private val valueState: MutableState<String>) : OnValueChange {
    override fun invoke(it: String) {
        valueState.value = it
    }
}
