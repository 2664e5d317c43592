/*
 * Adapts runCounterMax into a () -> Unit callback: invoking it launches the call in the supplied
 * scope and returns straight away. It is the only action here that takes both the
 * system-confirmations state and the prompt state, and it hands both on together with the form
 * state and reload counter.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SystemConfirmationsFinalAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val promptProviderState: UbiPromptProviderState,
    private val dataForm: MutableState<UbiTaskDataFormLoop>,
    private val reloadCounter: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The choice between forever and a typed count is made by runCounterMax.
        scope.launch {
            // The arguments are positional, so their order must match runCounterMax's parameter
            // list.
            runCounterMax(
                context,
                systemConfirmationsProviderState,
                promptProviderState,
                dataForm,
                reloadCounter
            )
        }
    }
}
