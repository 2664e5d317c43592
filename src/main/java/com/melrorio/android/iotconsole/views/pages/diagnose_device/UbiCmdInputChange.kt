/*
 * Text-change callback that writes each new command string into the shared MutableState, so
 * anything reading it recomposes.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.runtime.MutableState

private class UbiCmdInputChange(
    private val textStateCommand: MutableState<String>
) : (String) -> Unit{
    override fun invoke(command: String) {
        textStateCommand.value = command
    }
}
