/*
 * Turns the timezone row click into a no-argument callback for the view's onClickTimezone,
 * supplying the timezone picker state and prompt state alongside the captured context and scope.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.account.UbiAccount

import kotlinx.coroutines.CoroutineScope

internal class TimezoneClick(
    private val view: UbiAccountSettingsView,
    private val context: Context,
    private val scope: CoroutineScope,
    private val timezonesProviderState: UbiTimezonesProviderState,
    private val promptProviderState: UbiPromptProviderState,
    private val account: State<UbiAccount?>,
) : () -> Unit {

    /**
     * The account comes from the State's current value at click time, so it reflects the latest
     * update. It may be null, and the view receives it unchanged.
     */
    override fun invoke() =
        view.onClickTimezone(
            context = context,
            scope = scope,
            account = account.value,
            timezonesProviderState = timezonesProviderState,
            promptProviderState = promptProviderState,
        )
}
