/*
 * Asks the user to choose a length unit in a confirmation dialog and stores the choice in the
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

internal suspend fun selectLengthUnit(state: UbiSystemConfirmationsProviderState, preferences: UbiAccountPreferences?, context: Context) {
    try {
        val options = UbiAccountPreferences.LengthUnit.entries.map {
            // Here the label is a string resource id that is resolved through the context, unlike
            // the date-format options, whose labels are used as given.
            val label = context.getString(it.label)
            UbiSystemConfirmationsProviderState.Option(label = label, raw = it)
        }
        val result = state.open(R.string.Account_Settings_LengthUnit, options)
        if (result is UbiSystemConfirmationsProviderState.Result.Submit) {
            val selectedOption = result.option
            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
            dialogEventDispatcher.showLoading()
            try{
                delay(500)
                // If raw is not a LengthUnit or preferences is null, nothing is saved, but the
                // reload below still runs.
                val lengthUnit = selectedOption.raw as? UbiAccountPreferences.LengthUnit
                if (preferences != null && lengthUnit != null) {
                    preferences.lengthUnit = lengthUnit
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
