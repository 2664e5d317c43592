/*
 * Writes each new template text into the shared template state, replacing the previous value.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import androidx.compose.runtime.MutableState

internal class TemplateChangedAction(private val templateDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(p1: String) {
        templateDelegate.value = p1
    }
}
