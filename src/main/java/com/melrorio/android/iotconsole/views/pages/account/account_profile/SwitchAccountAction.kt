/*
 * SwitchAccountClick is a no-argument callable that forwards its captured values to the view's
 * onClickSwitchAccount. SwitchAccountAction is a suspending step that calls switchAccount on the
 * shared auth service, using a cached account's server and token. Both keep isAlphaChannel as a
 * MutableState rather than a plain Boolean, so the flag is read when they run, not when they are
 * built.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_cached_account_provider.UbiCachedAccountProviderState

import kotlinx.coroutines.CoroutineScope
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.switchAccount

internal class SwitchAccountClick(
    private val view: UbiAccountProfileView,
    private val scope: CoroutineScope,
    private val context: Context,
    private val cachedAccountProviderState: State<UbiCachedAccountProviderState>,
    private val onNavigate: (String) -> Unit,
    private val isAlphaChannel: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        view.onClickSwitchAccount(
            scope = scope,
            context = context,
            ubiCachedAccountProviderState = cachedAccountProviderState,
            onNavigate = onNavigate,
            isAlphaChannel = isAlphaChannel
        )
    }
}

/**
 * Triggers account switching for a cached account.
 */
internal class SwitchAccountAction(
    private val context: Context,
    private val targetCachedAccount: UbiAuthCacheService.CachedAccount,
    private val isAlphaChannel: MutableState<Boolean>
) {
    /**
     * Switch to the target cached account.
     */
    suspend fun run() {
        val authService = UbiAuthService.shared()

        authService.switchAccount(
            context = context,
            server = targetCachedAccount.server,
            token = targetCachedAccount.token,
            useAlphaChannel = isAlphaChannel.value
        )
    }
}
