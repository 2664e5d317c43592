package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import kotlinx.coroutines.CoroutineScope

private class WebViewCacheClear(
    private val context: Context,
) : suspend CoroutineScope.() -> Unit {

    /**
     * Written as a suspend CoroutineScope extension so it fits APIs that take such a block.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        UbiAccountSettingsView.clearWebViewCache(context)
    }
}
