/*
 * A no-argument click callback for the repeat-by-weekdays option that runs the suspend handler
 * onClickRepeatByWeekDays on the given coroutine scope, passing it the options provider, context,
 * form state and reload counter it holds.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_multiple_options_provider.UbiMultipleOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RepeatByWeekDaysClick(
    private val scope: CoroutineScope,
    private val multipleOptionsProviderState: UbiMultipleOptionsProviderState,
    private val context: Context,
    private val dataFormState: MutableState<UbiTaskDataFormSchedule>,
    private val reloadCounterState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke does not wait for the handler, and each click starts
        // its own coroutine.
        scope.launch {
            onClickRepeatByWeekDays(
                multipleOptionsProviderState,
                context,
                dataFormState,
                reloadCounterState
            )
        }
    }
}
