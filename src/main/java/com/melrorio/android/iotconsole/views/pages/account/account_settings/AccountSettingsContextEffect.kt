package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context

// Runs with the current context and does nothing.
private suspend fun AccountSettingsContextEffect(
    context: Context,
) {}
