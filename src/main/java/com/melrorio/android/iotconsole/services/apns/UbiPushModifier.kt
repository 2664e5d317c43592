/*
 * Listens for this app's push broadcasts and shows each message in a confirm dialog. When the user
 * confirms, it opens the message in a pull provider and clears the system notification. A
 * MessageReceiver callback splits the payload into title, message and notification id, stores them
 * in remembered state, and changes a counter. That counter keys a LaunchedEffect, so each change
 * restarts the dialog flow with the latest fields. The receiver stays registered while the
 * composable is active, and the pull provider UI is rendered from the same state.
 */
package com.melrorio.android.iotconsole.services.apns

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_pull_provider.UbiPullProviderModifier
import com.melrorio.android.iotconsole.components.ubi_pull_provider.UbiPullProviderState
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlinx.coroutines.launch

class UbiPushModifier {

    companion object {

        @SuppressLint("InlinedApi")
        @Composable
        fun RegisterUbiPushMonitor() {
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val titleState = remember { mutableStateOf("") }
            var title by titleState
            val notificationIdState = remember { mutableStateOf("") }
            var notification_id by notificationIdState
            val messageState = remember { mutableStateOf("") }
            val reloadCounter = remember { mutableStateOf(0) }
            val pullProviderState = remember { UbiPullProviderState() }

            // Push payload format: "title|&|message|&|notificationId"
            val receiver = rememberUpdatedState(
                MessageReceiver(
                    remember(reloadCounter, messageState, titleState, notificationIdState) {
                        { received_message: String ->
                            ULog("JPushMessageReceiver [receiver] $received_message")
                            // With limit 3, any further separators stay inside the id part. For
                            // example, "A|&|B" yields ["A","B"], so the id falls back to "" below.
                            val messages = received_message.split("|&|", limit = 3)
                            // Picks a random value from 1..100 other than the current one. The
                            // counter therefore always changes, and the keyed LaunchedEffect
                            // restarts even for a repeated identical payload.
                            reloadCounter.value = (1..100).filter {
                                it != reloadCounter.value
                            }.random()

                            messageState.value = messages.getOrNull(1) ?: ""
                            title = messages.getOrNull(0) ?: ""
                            notification_id = messages.getOrNull(2) ?: ""
                        }
                    }
                )
            )

            DisposableEffect(Unit) {
                // The receiver is registered as not exported, so other apps cannot deliver this
                // action to it.
                val filter = IntentFilter("com.melroRio.android.iotConsole.NEW_MESSAGE")
                // Unregister exactly the instance that was registered here
                val registeredReceiver = receiver.value
                ContextCompat.registerReceiver(
                    context,
                    registeredReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                onDispose {
                    try {
                        // Any error from unregistering is swallowed so that disposal never throws.
                        context.unregisterReceiver(registeredReceiver)
                    } catch (e: Exception) {
                    }
                }
            }
            // If the counter changes while this effect is running, Compose cancels it and restarts
            // it with the newer fields.
            LaunchedEffect(reloadCounter.value) {
                val message = messageState.value
                // An empty message, including the initial state, shows no dialog.
                if (message.isNotEmpty()) {
                    val confirm = UbiApp.singleton.dialogEventDispatcher.showConfirm(
                        title,
                        message,
                        context.getString(R.string.UbiPush_OpenMessage),
                        R.string.Close
                    )
                    if (confirm) {
                        scope.launch {
                            // An empty id leaves the notification in place. A non-numeric id makes
                            // toInt throw, and the catch below swallows that.
                            if (notification_id != "") {
                                try {
                                    val notificationManager =
                                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                    notificationManager.cancel(notification_id.toInt());
                                } catch (e: Exception) {
                                }
                            }
                        }
                        // Runs without waiting for the notification-cancel coroutine launched
                        // above.
                        pullProviderState.open(message)
                    }
                }
            }

            // Renders the pull provider UI bound to the state that open() feeds.
            UbiPullProviderModifier(pullProviderState)
        }

    }
}
