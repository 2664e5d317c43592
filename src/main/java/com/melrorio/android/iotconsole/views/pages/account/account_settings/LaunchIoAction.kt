package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme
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
        // The save runs on the IO dispatcher, so it stays off the main thread.
        scope.launch(Dispatchers.IO) {
            UbiColorScheme.singleton.saveSelectedColorScheme(UbiColorScheme.singleton.selectedColorScheme)
        }
    }
}
