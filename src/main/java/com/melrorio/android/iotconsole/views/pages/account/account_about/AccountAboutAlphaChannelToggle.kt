/*
 * Adapts the alpha channel click into a no-argument function that a row can use as its action.
 * Each call forwards the captured scope, settings, context and state to
 * UbiAccountAboutView.onToggleAlphaChannel.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.UbiAppLocalSettings

import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that passes the shared state to onToggleAlphaChannel, which can update it.
 */
class AccountAboutAlphaChannelToggle(
    private val scope: CoroutineScope,
    private val appLocalSettings: UbiAppLocalSettings,
    private val context: Context,
    private val isAlphaChannel: MutableState<Boolean>
): () -> Unit {
    override operator fun invoke() {
        UbiAccountAboutView.onToggleAlphaChannel(
            scope, appLocalSettings, context, isAlphaChannel
        )
    }
}
