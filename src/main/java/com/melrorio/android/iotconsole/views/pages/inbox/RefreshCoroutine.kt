/*
 * Shows a refreshing flag, waits half a second, reloads all messages from context into shared
 * state, then clears the flag; both flag updates are launched on the main dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.inbox

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.account_message.UbiAccountMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RefreshCoroutine(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val context: Context,
    private val messages: MutableState<List<UbiAccountMessage>>
) {
    suspend operator fun invoke() {
        scope.launch(Dispatchers.Main) {
            refreshing.value = true
        }
        delay(500)
        // This runs on the caller's dispatcher, not necessarily main.
        messages.value = UbiAccountMessage.getAll(context)
        scope.launch(Dispatchers.Main) {
            refreshing.value = false
        }
    }
}
