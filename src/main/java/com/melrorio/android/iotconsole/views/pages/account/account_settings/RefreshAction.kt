package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.auth.UbiAuthService

/**
 * Pull-to-refresh of the settings page: reloads the account and its preferences, which the rows
 * show. A failure is reported through the dialog dispatcher.
 */
internal class RefreshAction : suspend (Context) -> Unit {
    override suspend fun invoke(context: Context) {
        try {
            UbiAuthService.shared().reloadAccountInfo(context)
            UbiAuthService.shared().reloadAccountPreferences(context)
        } catch (e: Exception) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}
