package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_multiple_options_provider.UbiMultipleOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

/**
 * Function `runRepeatByWeekDays`
 *
 * Description:
 * Handles the click event for selecting repeat days in a loop-based scheduler by delegating
 * to `onClickRepeatByWeekDaysLoop`.
 *
 * @param uriHandler The Context passed on to the click handler.
 * @param multipleOptionsProviderState State holder for displaying a multi-option selection dialog for days.
 * @param dataForm The current state of the task form (loop-based).
 * @param reloadCounter The mutable state used to trigger recomposition.
 *
 * @see onClickRepeatByWeekDaysLoop
 */
suspend fun runRepeatByWeekDays(
  uriHandler: Context,
  multipleOptionsProviderState: UbiMultipleOptionsProviderState,
  dataForm: MutableState<UbiTaskDataFormLoop>,
  reloadCounter: MutableState<Int>,
) {
  // The multi-option state goes first and the Context second, the reverse of this function's
  // order. dataForm and reloadCounter are the caller's own MutableState objects, so the handler's
  // updates show up there.
  onClickRepeatByWeekDaysLoop(multipleOptionsProviderState, uriHandler, dataForm, reloadCounter)
}
