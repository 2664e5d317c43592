/*
 * Turns the final-action options handler into a plain () -> Unit callback by starting it in the
 * given scope, for places that cannot call suspend code.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OptionsFinalAction(
    private val scope: CoroutineScope,
    private val optionsProviderState: UbiOptionsProviderState,
    private val context: Context,
    private val dataForm: MutableState<UbiTaskDataFormLoop>,
    private val reloadCounter: MutableState<Int>
) : () -> Unit {
    /**
     * Returns at once without waiting; the launched job runs onClickFinalAction and is cancelled
     * along with the scope, so the handler may not finish.
     */
    override fun invoke() {
        scope.launch {
            onClickFinalAction(
                options = optionsProviderState,
                context = context,
                dataForm = dataForm,
                stateCounter = reloadCounter
            )
        }
    }
}
