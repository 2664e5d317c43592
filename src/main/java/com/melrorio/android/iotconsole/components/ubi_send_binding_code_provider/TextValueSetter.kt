/*
 * Turns a String state into a setter callback that replaces the state's value with each string it
 * receives.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.runtime.MutableState

internal class TextValueSetter(
    private val valueState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        valueState.value = it
    }
}
