package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

/**
 * Function: runCounterMax
 * -----------------------
 * Invokes the `onClickCounterMax` function to handle setting the maximum counter for a task loop.
 * 
 * Parameters:
 * @param uriHandler The Context passed on to the click handler.
 * @param _confirmationDialogProviderState State holder for managing confirmation dialogs.
 * @param _promptTextProviderState State holder for managing prompt text inputs.
 * @param dataForm Mutable state holding the current task loop data.
 * @param reloadCounter Mutable state used to trigger UI recomposition.
 * 
 * @see onClickCounterMax
 * @see UbiSystemConfirmationsProviderState
 * @see UbiPromptProviderState
 */
suspend fun runCounterMax(
  uriHandler: Context,
  _confirmationDialogProviderState: UbiSystemConfirmationsProviderState,
  _promptTextProviderState: UbiPromptProviderState,
  dataForm: MutableState<UbiTaskDataFormLoop>,
  reloadCounter: MutableState<Int>,
) {
  // onClickCounterMax takes the Context last, after the counter, while this function takes it
  // first. The two provider states keep their relative order. This call suspends until
  // onClickCounterMax returns, so callers resume only after the maximum has been handled.
  onClickCounterMax(_confirmationDialogProviderState, _promptTextProviderState, dataForm, reloadCounter, uriHandler);
}
