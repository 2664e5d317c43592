package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class WebViewCacheClear(
    private val view: UbiAccountSettingsView,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Written as a suspend function of a CoroutineScope so it fits APIs that take such a block.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        view.clearWebViewCache(context)
    }
}
