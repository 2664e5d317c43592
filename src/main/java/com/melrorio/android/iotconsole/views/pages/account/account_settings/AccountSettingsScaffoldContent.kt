/*
 * Lays out the account settings page body: the settings content sits inside a pull-to-refresh box
 * padded by the scaffold's inner paddings, and the four provider composables are mounted after it.
 * The confirmations, timezones, languages and prompt state holders are each passed both to
 * AccountSettingsContent and to their matching provider, so the content and the providers work on
 * the same state objects. Refreshing calls a new RefreshAction built with no arguments. An
 * instance is built once with its dependencies and then called like a function with the paddings.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.melrorio.android.iotconsole.components.ubi_languages_provider.UbiLanguagesProvider
import com.melrorio.android.iotconsole.components.ubi_languages_provider.UbiLanguagesProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProvider
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.views.pages.PageHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; every field is forwarded unchanged, with account and
 * accountPreferences as read-only State and reloadTrigger as the one MutableState the content can
 * write.
 */
internal class AccountSettingsScaffoldContent(
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val timezonesProviderState: UbiTimezonesProviderState,
    private val languagesProviderState: UbiLanguagesProviderState,
    private val promptProviderState: UbiPromptProviderState,
    private val view: UbiAccountSettingsView,
    private val context: Context,
    private val scope: CoroutineScope,
    private val accountPreferences: State<UbiAccountPreferences?>,
    private val reloadTrigger: MutableState<Int>,
    private val activity: ComponentActivity?,
    private val account: State<UbiAccount?>,
) {
    /**
     * fillMaxSize comes before padding, so the box takes the whole area and its content is inset
     * by the scaffold paddings.
     */
    @Composable
    operator fun invoke(innerPaddings: PaddingValues) {
        // region Content
        PageHelper.BuildPullRefreshBox(
            Modifier.fillMaxSize().padding(innerPaddings),
            onRefresh = RefreshAction(),
            content = {
                AccountSettingsContent(
                    view, context, scope, systemConfirmationsProviderState,
                    accountPreferences, reloadTrigger, languagesProviderState,
                    activity, timezonesProviderState, promptProviderState, account
                )()
            }
        )
        // endregion

        // region Providers
        UbiSystemConfirmationsProvider(providerState = systemConfirmationsProviderState)
        // The providers come after the content box and each gets the same state instance that was
        // handed to the content above.
        UbiTimezonesProvider(providerState = timezonesProviderState)
        UbiLanguagesProvider(providerState = languagesProviderState)
        UbiPromptProvider(providerState = promptProviderState)
        // endregion
    }
}
