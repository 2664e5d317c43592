/*
 * Turns a submit callback into a no-argument function that launches submitTextValue in the given
 * scope on each call.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitOnLaunch(
    private val scope: CoroutineScope,
    private val onSubmit: (String) -> Unit,
    private val value: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The text is read once the coroutine runs, not when invoke is called.
        scope.launch {
            submitTextValue(
                onSubmit = onSubmit,
                value = value
            )
        }
    }
}
