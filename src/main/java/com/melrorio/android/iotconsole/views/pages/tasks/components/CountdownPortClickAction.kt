/*
 * Suspending entry point for a click on the countdown port field, which passes its options
 * provider, context, form state and reload counter to onClickPortCountdown.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown

suspend fun countdownPortClickAction(
    optionsProviderState: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>
) {
    // The caller resumes only after onClickPortCountdown returns, because the call is made
    // directly inside this suspend function.
    onClickPortCountdown(optionsProviderState, context, dataForm, reloadCounter)
}
