/*
 * Asks the user to choose a date-time format in a confirmation dialog and stores the choice in the
 * account preferences. On submit, a loading indicator shows while the choice is saved and the auth
 * service reloads preferences. Any other dialog result becomes UserCancelled, which the outer
 * catch drops silently; other exceptions are shown as an error.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.account.save
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.delay

internal suspend fun selectDateFormat(state: UbiSystemConfirmationsProviderState, preferences: UbiAccountPreferences?, context: Context) {
    try {
        val options = UbiAccountPreferences.DatetimeFormat.entries.map {
            // The entry's string is used directly as the label, and raw keeps the enum so the
            // chosen entry can be read back after submit.
            UbiSystemConfirmationsProviderState.Option(label = it.string, raw = it)
        }
        val result = state.open(R.string.Account_Settings_DateFormat, options)
        if (result is UbiSystemConfirmationsProviderState.Result.Submit) {
            val selectedOption= result.option
            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
            dialogEventDispatcher.showLoading()
            try{
                delay(500)
                // If raw is not a DatetimeFormat or preferences is null, nothing is saved, but the
                // reload below still runs.
                val datetimeFormat = selectedOption.raw as? UbiAccountPreferences.DatetimeFormat
                if (preferences != null && datetimeFormat != null) {
                    preferences.datetimeFormat = datetimeFormat
                    preferences.save(context)
                }
                UbiAuthService.shared().reloadAccountPreferences(context)
            }finally {
                // Hides the indicator even when save or reload throws; that exception then reaches
                // the outer catch.
                dialogEventDispatcher.hideLoading()
            }
        } else {
            // Thrown so that a dismissed dialog takes the shared catch path, where it is filtered
            // out.
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // A cancelled selection is not reported as an error
        if (e !is UbiError.UserCancelled) {
            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
            dialogEventDispatcher.showError(context, e)
        }
    }
}
