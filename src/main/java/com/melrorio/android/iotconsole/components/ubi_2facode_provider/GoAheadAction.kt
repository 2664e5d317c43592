/*
 * A submit action that reads the current mode and code when it is invoked and passes both to
 * onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import androidx.compose.runtime.MutableState

internal class GoAheadAction(
    private val mode: MutableState<Mode>,
    private val onSubmit: (Mode, String) -> Unit,
    private val codeValue: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        onSubmit(mode.value, codeValue.value)
    }
}
