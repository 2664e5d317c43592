package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the off-duration click handler. Nothing runs until the caller launches the returned
 * suspend lambda in a coroutine scope.
 */
@Suppress("FunctionName")
fun LoopActionDurationsOff(
    context: Context,
    loopPromptProviderState: UbiPromptProviderState,
    loopDataForm: MutableState<UbiTaskDataFormLoop>,
    loopReloadCounter: MutableState<Int>
): suspend CoroutineScope.() -> Unit {
    return {
        loopOnClickToggleOffDuration(
            promptProviderState = loopPromptProviderState,
            dataForm = loopDataForm,
            reloadCounter = loopReloadCounter,
            context = context
        )
    }
}

private suspend fun loopOnClickToggleOffDuration(
    promptProviderState: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    reloadCounter: MutableState<Int>,
    context: Context
) {
    // The prompt opens with the stored off duration passed through Fn_truncateRound with 3. Title
    // and placeholder use the same string.
    promptProviderState.openPrompt(
        UbiPromptProviderState.Request(
            reloadCounter = reloadCounter,
            initial = Fn_truncateRound(dataForm.value.deviceActionParamOffDuration.value, 3),
            title = context.getString(R.string.ubik_board_device_action_params_off_duration),
            placeholder = context.getString(R.string.ubik_board_device_action_params_off_duration),
            action = fun(value: Float) {
                // Writes into the field's own state and leaves dataForm.value as the same form
                // object.
                dataForm.value.deviceActionParamOffDuration.value = value
            }
        )
    )
}
