/*
 * Shows the widget's stored payload as plain debug text in a 48dp strip with the top background
 * image. The payload JSON string is read from the widget's Preferences state and parsed with
 * UbiAppWidgetPayload.fromString. When that gives a payload, six "name = value" lines are drawn,
 * and tapping the strip runs OnClickWidgetDetailAction with the channel id. With no stored string,
 * an empty box of the same size and background is drawn instead.
 */
package com.melrorio.android.iotconsole.widgets.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.text.Text
import com.melrorio.android.iotconsole.R

@Composable
fun UbiAppWidgetDebugInfoUi(modifier: GlanceModifier = GlanceModifier) {
    // currentState reads the Preferences that Glance holds for this widget instance, so the text
    // changes whenever the widget's state is updated and recomposed.
    val prefs = currentState<Preferences>()
    val payloadStr = prefs[stringPreferencesKey("UBI_WIDGET_PREFS_KEY_PAYLOAD")]
    val payload: UbiAppWidgetPayload? = if (payloadStr != null) UbiAppWidgetPayload.fromString(payloadStr) else null
    if (payload != null) {
        // Only the id and the name fall back to "N/A", so the click parameter is never null; the
        // other values print as "null" when absent, e.g. a payload without CHANNEL_AVATAR shows
        // "channelAvatar = null".
        val channelID = payload.get(UbiAppWidgetPayload.Companion.DataKey.CHANNEL_ID) ?: "N/A"
        val channelName = payload.get(UbiAppWidgetPayload.Companion.DataKey.CHANNEL_NAME) ?: "N/A"
        // The online flag is read with getObject and cast to Int? because get casts its result to
        // String and only serves string-valued keys.
        val channelOnline: Int? = payload.getObject(UbiAppWidgetPayload.Companion.DataKey.CHANNEL_ONLINE) as Int?
        val channelAvatarUri = payload.get(UbiAppWidgetPayload.Companion.DataKey.CHANNEL_AVATAR)
        val channelLastEntryDateFormatted = payload.get(UbiAppWidgetPayload.Companion.DataKey.CHANNEL_LAST_ENTRY_DATE)
        val channelLastUpdatedTime = payload.get(UbiAppWidgetPayload.Companion.DataKey.LAST_UPDATED)

        Box(
            modifier = modifier.fillMaxWidth().height(48.dp)
                .background(imageProvider = ImageProvider(R.drawable.melrorio_widget_background_top), contentScale = ContentScale.FillBounds)
            .clickable(onClick = actionRunCallback<OnClickWidgetDetailAction>(actionParametersOf(OnClickWidgetDetailAction.paramKeyChannelId to channelID)))
        ) {
            Column(modifier = GlanceModifier.fillMaxWidth()) {
                Text("channelId = ${channelID}")
                Text("channelName = ${channelName}")
                Text("channelOnline = ${channelOnline}")
                Text("channelAvatar = ${channelAvatarUri}")
                Text("channelLastEntryDate = ${channelLastEntryDateFormatted}")
                Text("lastUpdated = ${channelLastUpdatedTime}")
            }
        }
    } else {
        // This box keeps the same height and background, so the widget layout does not jump while
        // no payload is stored; it has no click action because there is no channel id to pass.
        Box(
            modifier = modifier.fillMaxWidth().height(48.dp)
                .background(imageProvider = ImageProvider(R.drawable.melrorio_widget_background_top), contentScale = ContentScale.FillBounds)
        ) { }
    }
}
