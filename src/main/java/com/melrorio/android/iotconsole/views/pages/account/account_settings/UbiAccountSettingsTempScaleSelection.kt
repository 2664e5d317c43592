/*
 * Suspend flow that offers every TempScale through the confirmation provider, saves the submitted
 * one into the given preferences, then reloads preferences via the auth service. Cancellation
 * travels as UserCancelled and is swallowed, while any other exception ends in an error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.account.save
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.delay

// Lets the user pick the temperature scale the app displays, then saves it and reloads the account preferences.
internal suspend fun selectTempScale(
  systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
  accountPreferences: UbiAccountPreferences?,
  context: Context,
) {
  try {
    // Each option carries the enum value itself in raw, so the selection can be cast back at the
    // save step.
    val options = UbiAccountPreferences.TempScale.entries.map { tempScale ->
      UbiSystemConfirmationsProviderState.Option(label = tempScale.label, raw = tempScale)
    }

    val selection = systemConfirmationsProviderState.open(
      R.string.Account_Settings_TempScale,
      options
    )

    // Any result other than Submit is thrown as a cancellation so the outer catch ignores it.
    if (selection !is UbiSystemConfirmationsProviderState.Result.Submit) {
      throw UbiError.UserCancelled
    }

    val selectedOption = selection.option

    try {
      UbiApp.singleton.dialogEventDispatcher.showLoading()
      // Keeps the loading dialog visible for half a second before saving.
      delay(500)
      val newTempScale = selectedOption.raw as? UbiAccountPreferences.TempScale
      // With null preferences or a non-TempScale raw value nothing is saved, yet the reload still
      // runs.
      accountPreferences?.let {
        if (newTempScale != null) {
          it.tempScale = newTempScale
          it.save(context)
        }
      }
      UbiAuthService.shared().reloadAccountPreferences(context)
    } finally {
      // Runs even when saving or reloading throws, so loading is hidden before the error dialog
      // appears.
      UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
  } catch (error: Exception) {
    when (error) {
      is UbiError.UserCancelled -> {
        // do nothing
      }
      else -> {
        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
      }
    }
  }
}
