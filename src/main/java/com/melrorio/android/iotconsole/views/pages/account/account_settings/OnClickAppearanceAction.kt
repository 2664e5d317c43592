/*
 * Lets the user pick a color scheme from a confirmation sheet and applies it. run suspends while
 * the sheet is open. On a submit it shows a loading overlay, stores the chosen scheme on the view
 * and through the color-scheme singleton, and bumps a counter through onValueChange to force
 * recomposition. Any other result becomes UserCancelled and is swallowed, while every other
 * exception is shown as an error.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.delay

internal class OnClickAppearanceAction(
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val view: UbiAccountSettingsView,
    private val onValueChange: (Int) -> Unit,
    private val currentValue: Int,
    private val context: Context,
) {
    suspend fun run() {
        try {
            // One option for each Scheme entry, with a label localised through context and the
            // enum kept in raw so it can be recovered after the choice.
            val options = UbiColorScheme.Scheme.entries.map {
                UbiSystemConfirmationsProviderState.Option(label = it.label(context), raw = it)
            }
            val result = systemConfirmationsProviderState.open(
                title = R.string.Account_Settings_Appearance, options = options
            )
            // Any result other than Submit is thrown as UserCancelled, which the outer catch drops
            // without a dialog.
            if (result is UbiSystemConfirmationsProviderState.Result.Submit) {
                val option = result.option
                try {
                    UbiApp.singleton.dialogEventDispatcher.showLoading()
                    // The overlay is shown for 500 ms before anything is applied.
                    delay(500)
                    (option.raw as? UbiColorScheme.Scheme)?.apply {
                        // If raw is not a Scheme, the safe cast yields null, nothing is applied,
                        // and the overlay is still hidden.
                        view.colorScheme.selectedColorScheme = this
                        UbiColorScheme.singleton.saveSelectedColorScheme(this)
                        // Trigger re-composition by changing state
                        onValueChange(currentValue + 1)
                        // Sleep for UI updates
                        delay(1000)
                    }
                } finally {
                    // Runs in finally so the overlay is hidden even when the save or a delay
                    // throws.
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                }
            } else throw UbiError.UserCancelled
        } catch (e: Exception) {
            if (e !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(
                context, e
            )
        }
    }
}
