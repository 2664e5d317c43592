package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

/**
 * Function `runPortClick`
 *
 * Description:
 * Handles the click event for selecting a port in a loop-based scheduler by delegating to `onClickPortLoop`.
 *
 * @param uriHandler The Context passed on to the click handler.
 * @param optionsProviderState State holder for displaying the selection dialog.
 * @param dataForm The current state of the task form (loop-based).
 * @param reloadCounter The mutable state used to trigger recomposition.
 *
 * @see onClickPortLoop
 */
suspend fun runPortClick(
  uriHandler: Context,
  optionsProviderState: UbiOptionsProviderState,
  dataForm: MutableState<UbiTaskDataFormLoop>,
  reloadCounter: MutableState<Int>
) {
  // onClickPortLoop takes the options state first and the Context second, the reverse of this
  // function's parameter order. The same MutableState objects are passed on, so its writes reach
  // the caller's state.
  onClickPortLoop(optionsProviderState, uriHandler, dataForm, reloadCounter)
}
