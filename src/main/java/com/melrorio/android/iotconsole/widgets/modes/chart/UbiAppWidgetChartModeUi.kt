/*
 * Builds the chart-mode widget from a payload string kept in the widget's Glance state. A missing
 * payload, or one carrying an error message, shows the authentication-and-channel error. Otherwise
 * the chart is drawn by UbiAppWidgetChartModeUiAuthed.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceModifier
import androidx.glance.LocalState
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box

import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetPayload
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetUiError

@Composable
fun UbiAppWidgetChartModeUi(
    context: Context,
    modifier: GlanceModifier = GlanceModifier
) {
    // The cast assumes the widget's state is Preferences and throws otherwise.
    val prefs = LocalState.current as Preferences
    // A missing key gives a null payload, which falls to the error branch below.
    val payload = prefs[stringPreferencesKey("UBI_WIDGET_PREFS_KEY_PAYLOAD")]?.let {
        UbiAppWidgetPayload.fromString(it)
    }

    Box(modifier = modifier.background(Color.Transparent), contentAlignment = Alignment.Center) {
        // No payload yet, or a payload carrying an error, shows the error widget.
        if (payload == null || payload.errorMessage != null) {
            // Every error case shows this same error, not the payload's own message.
            UbiAppWidgetUiError(error = UbiError.WidgetRequireAuthenticationAndTargetChannel)
        } else {
            // payload is known non-null here from the check above.
            UbiAppWidgetChartModeUiAuthed(context, payload = payload)
        }
    }
}
