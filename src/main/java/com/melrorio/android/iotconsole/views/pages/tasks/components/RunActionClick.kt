package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

/**
 * Function `runActionClick`
 *
 * Description:
 * Handles the click event for the action in the loop scheduler task form by calling
 * the `onClickActionLoop` function.
 *
 * @param uriHandler The Android context passed on to the click handler.
 * @param optionsProviderState Provides options for selecting actions in the task form.
 * @param dataFormLoop The task form data for the loop scheduler.
 * @param reloadCounter A counter used to trigger recomposition.
 *
 * @see onClickActionLoop
 */
suspend fun runActionClick(
  uriHandler: Context,
  optionsProviderState: UbiOptionsProviderState,
  dataFormLoop: MutableState<UbiTaskDataFormLoop>,
  reloadCounter: MutableState<Int>,
) {
  // onClickActionLoop expects the options state before the Context, the reverse of this function's
  // parameters. The MutableState holders are passed through unchanged, so updates made there land
  // in the caller's state.
  onClickActionLoop(optionsProviderState, uriHandler, dataFormLoop, reloadCounter);
}
