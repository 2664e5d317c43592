/*
 * Turns the date format row click into a no-argument callback that passes the captured context,
 * scope and confirmations state to the view's onClickDateFormat.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences

import kotlinx.coroutines.CoroutineScope

internal class DateFormatClick(
    private val view: UbiAccountSettingsView,
    private val context: Context,
    private val scope: CoroutineScope,
    private val accountPreferences: State<UbiAccountPreferences?>,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
) : () -> Unit {

    /**
     * Reads accountPreferences.value on each click rather than once, so the view gets whatever
     * preferences the State holds at that moment, which its type allows to be null.
     */
    override fun invoke() =
        view.onClickDateFormat(
            context = context,
            scope = scope,
            accountPreferences = accountPreferences.value,
            systemConfirmationsProviderState = systemConfirmationsProviderState,
        )
}
