/*
 * Click action that shows the current server's endpoint address as a snack through the app-wide
 * dialog event dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.UbiServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Presents the Server's end point address in the app
 */
class ShowSnackAction(private val scope: CoroutineScope, private val context: Context) :
    () -> Unit {
    override fun invoke() {
        // Launched so invoke returns at once; the endpoint is looked up when the coroutine runs,
        // not when the action is built.
        scope.launch {
            UbiApp
                .singleton
                .dialogEventDispatcher
                .showSnack(UbiServer.current(context).endPoint)
        }
    }
}
