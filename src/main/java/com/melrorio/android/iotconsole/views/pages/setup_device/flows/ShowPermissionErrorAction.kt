/*
 * Packages an error dialog as a suspend function object; invoking it sends the
 * request-permission-failed error, with the captured context, to the app-wide dialog event
 * dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CoroutineScope

/**
 * Show permission error.
 */
internal class ShowPermissionErrorAction(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        UbiApp.singleton.dialogEventDispatcher
            .showError(context, UbiError.RequestPermissionFailed)
    }
}
