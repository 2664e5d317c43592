/*
 * Forwards invocations to the wrapped dismiss callback, usable as a plain function.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

class TitleBarDismissRequest(private val onDismissRequest: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
    }
}
