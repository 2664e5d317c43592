/*
 * Turns the appearance row click into a no-argument callback that calls the view's
 * onClickAppearance with the captured context, scope, confirmations state and reload counter.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState

import kotlinx.coroutines.CoroutineScope

internal class AppearanceClick(
    private val view: UbiAccountSettingsView,
    private val context: Context,
    private val scope: CoroutineScope,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val reloadTrigger: MutableState<Int>,
) : () -> Unit {

    /**
     * Reads reloadTrigger.value at click time, not at construction, and hands the view a
     * ReloadTriggerSetter, so a value the view writes back, say 3, lands in the same MutableState.
     */
    override fun invoke() =
        view.onClickAppearance(
            context = context,
            scope = scope,
            systemConfirmationsProviderState = systemConfirmationsProviderState,
            currentValue = reloadTrigger.value,
            onValueChange = ReloadTriggerSetter(reloadTrigger),
        )
}
