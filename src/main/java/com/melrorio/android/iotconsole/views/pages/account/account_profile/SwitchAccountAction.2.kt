package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.switchAccount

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
        // Server and token both come from the same cached account, so the switch never mixes one
        // account's token with another's server.
        val authService = UbiAuthService.shared()

        // isAlphaChannel.value is read here when run() is called, not when the action is built.
        authService.switchAccount(
            context = context,
            server = targetCachedAccount.server,
            cachedToken = targetCachedAccount.token,
            isAlphaChannel = isAlphaChannel.value
        )
    }
}
