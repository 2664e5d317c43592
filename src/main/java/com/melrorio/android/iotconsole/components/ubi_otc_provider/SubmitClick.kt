/*
 * Submits the entered code on click by handing the shared input state and the submit callback to
 * goAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.runtime.MutableState

/**
 *
 * Description: Input OTC after submit
 */

interface SubmitClick: () -> Unit

internal class SubmitClickImpl(
    private val valueState : MutableState<String>,
    private val onSubmit: (String) -> Unit
) : SubmitClick {
    override fun invoke() {
        goAhead(valueState, onSubmit)
    }
}
