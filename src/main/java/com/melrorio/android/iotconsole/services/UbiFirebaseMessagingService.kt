/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. When a notification
 * message arrives and the user is signed in, it posts a system notification. It then broadcasts
 * the title, body and notification id, on the main thread, to receivers in this app's own package.
 * Data payloads are only logged. A refreshed token is bound to the signed-in account on an IO
 * coroutine.
 */
package com.melrorio.android.iotconsole.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UbiFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val TAG = "UbiFirebaseMessagingService"
        val singleton = UbiFirebaseMessagingService()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        remoteMessage.notification?.let {
            try {
                // While signed out, no notification is shown and no broadcast is sent.
                if (UbiAuthService.shared().hasAuthed()) {
                    val messageBody = it.body
                    if (messageBody != null) {
                        // toInt keeps only the low 32 bits of the millisecond clock, so the id can
                        // be negative; for example, 4294967297 becomes 1.
                        val notificationId = System.currentTimeMillis().toInt()
                        sendNotification(notificationId, messageBody)
                        CoroutineScope(Dispatchers.Main).launch {
                            // Falls back to "Triggers" when the message has no title.
                            val title = remoteMessage.notification?.title ?: "Triggers"
                            val body = remoteMessage.notification?.body ?: ""
                            if (body.isNotEmpty()) {
                                // Joins the fields with "|&|". For example, title Alarm, body Door
                                // open and id 42 give "Alarm|&|Door open|&|42".
                                val tempStr = "$title|&|$body|&|$notificationId"
                                ULog("${TAG} [onMessage] ${tempStr}")
                                val intent = Intent("com.melroRio.android.iotConsole.NEW_MESSAGE").apply {
                                    putExtra("message", tempStr)
                                    // Restricts delivery to receivers inside this app's package.
                                    setPackage(packageName)
                                }
                                sendBroadcast(intent)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Only exceptions thrown before the coroutine is launched reach here; the launched
                // block runs outside this try.
                ULog("${TAG} Message Notification e:$e ")
            }
        }

        // Runs whatever the sign-in state is, and whether or not a notification part exists.
        if (remoteMessage.data.isNotEmpty()) {
            ULog("${TAG} Message data payload:${remoteMessage.data} ")
        }
    }

    override fun onNewToken(token: String) {
        ULog("${TAG} Refreshed token ");
        // A signed-in account binds the new key at once; otherwise the next sign-in binds it.
        if (UbiAuthService.shared().hasAuthed()) {
            CoroutineScope(Dispatchers.IO).launch {
                UbiAuthService.shared().bindDevicePushKey(applicationContext)
            }
        }
    }

    private fun sendNotification(notificationId: Int, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent that opens MainActivity. FLAG_IMMUTABLE is required by newer Android
        // targets.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = "MelroRioChannel"
        val notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.melrorio_logo)
                .setContentTitle("MelroRio")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        val channel = NotificationChannel(channelId, "MelroRio", NotificationManager.IMPORTANCE_DEFAULT)
        // Creating an existing channel id again adds no duplicate channel.
        notificationManager.createNotificationChannel(channel)

        // Separate ids let notifications stack, unless two arrive within the same truncated
        // millisecond value.
        notificationManager.notify(notificationId , notificationBuilder.build())
    }
}
