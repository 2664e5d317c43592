package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_cached_account_provider.UbiCachedAccountProviderState

import kotlinx.coroutines.CoroutineScope

/**
 * Switch-account click handler as a Function0, so it can be passed where a () -> Unit is expected.
 */
internal class SwitchAccountAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val cachedAccountProviderState: State<UbiCachedAccountProviderState?>,
    private val onNavigate: (String) -> Unit,
    private val isAlphaChannel: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Passes the State itself rather than its value, so the callee reads the provider as it is
     * when used.
     */
    override fun invoke() {
        UbiAccountProfileView.onClickSwitchAccount(
            scope = scope,
            context = context,
            cachedAccountProviderState = cachedAccountProviderState,
            onNavigate = onNavigate,
            isAlphaChannel = isAlphaChannel
        )
    }
}
