/*
 * Wraps a callback and a fixed option text as a no-argument function.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

class OptionSelectAction(
    private val onOptionSelected: (String) -> Unit,
    private val text: String
) : () -> Unit {

    override fun invoke() {
        onOptionSelected(text)
    }

}
