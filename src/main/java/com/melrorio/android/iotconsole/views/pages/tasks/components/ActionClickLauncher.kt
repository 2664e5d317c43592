package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Class `ActionClickLauncher`
 *
 * Description:
 * Launches a coroutine that handles the action click event in the loop scheduler task form.
 *
 * Parameters:
 * @param scope The coroutine scope in which the handler is launched.
 * @param optionsProviderState The provider state for selecting options from a list.
 * @param context The current context.
 * @param dataForm The current state of the task form data.
 * @param _reloadCounter The counter used to trigger recomposition.
 *
 * @see runActionClick
 */
class ActionClickLauncher(
  private val scope: CoroutineScope,
  private val optionsProviderState: UbiOptionsProviderState,
  private val context: Context,
  private val dataForm: MutableState<UbiTaskDataFormLoop>,
  private val _reloadCounter: MutableState<Int>,
) : () -> Unit {

  /**
   * Function `invoke`
   *
   * Description:
   * Triggered when the action click event occurs; invokes `launchActionClick`.
   */
  override fun invoke() {
    // Returns without waiting; the launched coroutine applies the chosen action later.
    launchActionClick()
  }

  /**
   * Function `launchActionClick`
   *
   * Description:
   * Launches a coroutine in the provided scope that runs `runActionClick`.
   */
  private fun launchActionClick() {
    // A new coroutine starts on every call, with no de-duplication. Cancelling the scope ends a
    // pending selection, and a failure in the handler is reported through the scope rather than to
    // whoever called invoke.
    scope.launch {
      runActionClick(
        context,
        optionsProviderState,
        dataForm,
        _reloadCounter
      )
    }
  }

}
