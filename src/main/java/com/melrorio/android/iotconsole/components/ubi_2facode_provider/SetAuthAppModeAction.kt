/*
 * A click action that switches the shared mode state to Mode.AuthApp.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import androidx.compose.runtime.MutableState

internal class SetAuthAppModeAction(
    private val mode: MutableState<Mode>,
) : () -> Unit {

    override fun invoke() {
        mode.value = Mode.AuthApp
    }
}
