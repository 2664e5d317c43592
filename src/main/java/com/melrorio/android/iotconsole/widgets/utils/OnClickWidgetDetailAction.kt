/*
 * Handles a tap on a Glance app widget by opening MainActivity at the channel-view deep link built
 * from the widget's channelId parameter, launched at once through a PendingIntent.
 */
package com.melrorio.android.iotconsole.widgets.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

class OnClickWidgetDetailAction: ActionCallback {
    companion object{
        /**
         * The widget must attach its channel id under this key for onAction to find it.
         */
        val paramKeyChannelId = ActionParameters.Key<String>(name = "channelId")
    }
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // Null if the widget passed no channelId; it still reaches the URI.
        val channelId = parameters[paramKeyChannelId]
        val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK lets a non-activity context start an activity, and CLEAR_TASK drops the
            // app's existing back stack first.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.data= UbiNavRoute.viewChannel.uri(channelId, null)
        val pendingIntent = PendingIntent
            .getActivity(
                context, 0, intent,
                 PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The activity is launched immediately.
        pendingIntent.send()
    }
}
