/*
 * Marks one message as read in the shared list, then opens it in the web view; the list is swapped
 * for a new copy so the state holder sees a new value.
 */
package com.melrorio.android.iotconsole.views.pages.inbox

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.account_message.UbiAccountMessage

internal class ReadMessageCoroutine(
    private val msg: UbiAccountMessage,
    private val webViewState: UbiWebViewState,
    private val messagesDelegate: MutableState<List<UbiAccountMessage>?>
) {
    suspend operator fun invoke() {
        val newMessage = msg.copy(status = UbiAccountMessage.MessageStatus.Read)
        messagesDelegate.value?.run {
            // If the list is null or msg is not in it, nothing is replaced, but the message still
            // opens.
            val i = indexOf(msg)
            if (i != -1) {
                val newMsgList = messagesDelegate.value?.toMutableList()
                newMsgList?.set(i, newMessage)
                messagesDelegate.value = newMsgList
            }
        }

        // A message opens its url when it has one, else its body.
        webViewState.open(title = msg.subject, initString = msg.url.ifEmpty { msg.body }, style = UbiWebViewState.Style.Medium)
    }
}
