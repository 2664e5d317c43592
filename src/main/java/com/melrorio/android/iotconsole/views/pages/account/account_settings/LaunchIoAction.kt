package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Used as a plain () -> Unit callback that starts the appearance save without waiting for it to
 * finish.
 */
internal class LaunchIoAction(
    private val scope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        launchSaving()
    }

    fun launchSaving() {
        // SaveAppearanceBlock runs on the IO dispatcher, so the save stays off the main thread.
        scope.launch(Dispatchers.IO, block = SaveAppearanceBlock(context))
    }
}
