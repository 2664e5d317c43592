package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_multiple_options_provider.UbiMultipleOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Class `RepeatByWeekDaysLauncher`
 *
 * Description:
 * Launches a coroutine to handle the selection of repeat days ("Repeat by Week Days")
 * in a loop-based scheduler task.
 *
 * Parameters:
 * @param scope The CoroutineScope used to launch the coroutine for the operation.
 * @param multipleOptionsProviderState State holder for the multi-option selection dialog (used to select the week days).
 * @param context The current context.
 * @param dataForm The current state of the task form for loop-based tasks.
 * @param _reloadCounter The mutable state used to trigger recomposition.
 *
 * @see runRepeatByWeekDays
 */
class RepeatByWeekDaysLauncher(
  private val scope: CoroutineScope,
  private val multipleOptionsProviderState: UbiMultipleOptionsProviderState,
  private val context: Context,
  private val dataForm: MutableState<UbiTaskDataFormLoop>,
  private val _reloadCounter: MutableState<Int>,
) : () -> Unit {

  /**
   * Function `invoke`
   *
   * Description:
   * Invokes the launcher function to start the process of selecting repeat days in a loop-based task.
   *
   * @see launchRepeatByWeekDays
   */
  override fun invoke() {
    // Does not wait for the day selection. Form changes arrive afterwards through dataForm and the
    // reload counter.
    launchRepeatByWeekDays()
  }

  /**
   * Function `launchRepeatByWeekDays`
   *
   * Description:
   * Launches a coroutine in the given scope that runs `runRepeatByWeekDays`.
   *
   * @see runRepeatByWeekDays
   */
  private fun launchRepeatByWeekDays() {
    // Every invocation launches a separate coroutine, so repeated taps can run several selections
    // at once. Cancelling the scope ends a pending selection, and launching on an already
    // cancelled scope never runs the body.
    scope.launch {
      runRepeatByWeekDays(
        context,
        multipleOptionsProviderState,
        dataForm,
        _reloadCounter
      )
    }
  }

}
