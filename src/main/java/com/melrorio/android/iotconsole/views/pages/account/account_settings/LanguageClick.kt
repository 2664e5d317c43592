/*
 * Opens the language picker on a click in a coroutine on the given scope, and applies a submitted
 * language as the app locale before recreating the activity. A cancel is silent, and any other
 * exception goes to the app's error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import androidx.activity.ComponentActivity

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_languages_provider.UbiLanguagesProviderState
import com.melrorio.android.iotconsole.entities.LocaleHelper
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LanguageClick(
    private val scope: CoroutineScope,
    private val languagesProviderState: UbiLanguagesProviderState,
    private val context: Context,
    private val view: UbiAccountSettingsView,
    private val activity: ComponentActivity?,
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            try {
                val title = context.getString(R.string.Account_Settings_Language)
                // Any result other than Submit becomes UserCancelled, so the catch below skips the
                // error dialog.
                val submit = languagesProviderState.open(title, view.language.value)
                    as? UbiLanguagesProviderState.Result.Submit
                    ?: throw UbiError.UserCancelled
                // A Submit with no language ends the coroutine and leaves the locale unchanged.
                val lang = submit.language
                    ?: return@launch
                // When a country is set, the two-argument setLocale is used. Otherwise only the
                // language is passed.
                if (lang.country != null) {
                    LocaleHelper.setLocale(lang.language, lang.country)
                } else {
                    LocaleHelper.setLocale(lang.language)
                }
                // With a null activity, the locale is still set, but the screen is not recreated.
                activity?.recreate()
            } catch (e: Exception) {
                if (e !is UbiError.UserCancelled)
                    UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }
    }
}
