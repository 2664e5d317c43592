/*
 * Passes the "message" string extra of each received broadcast to the given callback. A null
 * intent or a missing extra is ignored.
 */
package com.melrorio.android.iotconsole.services.apns

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MessageReceiver(
    private val onMessageReceived: (String) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.getStringExtra("message")?.let { message ->
            onMessageReceived(message)
        }
    }
}
