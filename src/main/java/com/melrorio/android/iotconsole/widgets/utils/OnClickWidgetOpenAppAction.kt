/*
 * A widget click action that opens MainActivity by building a PendingIntent and sending it at
 * once.
 */
package com.melrorio.android.iotconsole.widgets.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.melrorio.android.iotconsole.MainActivity

/**
 * Opens the app on its start screen; no channel is passed.
 */
class OnClickWidgetOpenAppAction: ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops any existing task, so the app always opens fresh.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // FLAG_IMMUTABLE meets the mutability flag Android requires from API 31, and
        // UPDATE_CURRENT reuses the pending intent for request code 0 with its extras replaced.
        val pendingIntent = PendingIntent
            .getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Sent immediately, so the activity starts as part of handling the click.
        pendingIntent.send()
    }
}
