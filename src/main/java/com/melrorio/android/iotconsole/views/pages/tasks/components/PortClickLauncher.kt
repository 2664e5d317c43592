package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Class `PortClickLauncher`
 *
 * Description:
 * Launches a coroutine to handle the click event for selecting a port in a loop-based scheduler task.
 *
 * @param scope The coroutine scope used to launch the asynchronous task.
 * @param optionsProviderState The state manager for displaying the options dialog.
 * @param context The current context.
 * @param dataForm The mutable state holding the current state of the task form.
 * @param _reloadCounter The mutable state used to trigger recomposition.
 *
 * @see runPortClick
 */
class PortClickLauncher(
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
   * Entry point that triggers the `launchPortClick` function.
   */
  override fun invoke() {
    // Returns as soon as the coroutine is launched. The port selection finishes later, so the form
    // is not yet updated when invoke returns.
    launchPortClick()
  }

  /**
   * Function `launchPortClick`
   *
   * Description:
   * Launches a coroutine that runs `runPortClick`.
   */
  private fun launchPortClick() {
    // Each call starts its own coroutine, with nothing to stop repeated clicks from running
    // several selections at once. If the scope is already cancelled the body never runs, and an
    // exception from the handler goes to the scope, not to the caller of invoke.
    scope.launch {
      runPortClick(
        context,
        optionsProviderState,
        dataForm,
        _reloadCounter
      )
    }
  }

}
