/*
 * Renders this mode's Glance widget from the widget's stored state. It reads a serialized payload
 * from preferences, parses it and picks either an error view or the authenticated content. A
 * missing payload, or one that carries an error message, shows the authentication-and-channel
 * error. Only a payload without an error reaches the authenticated composable, which gets the
 * context and payload.
 */
package com.melrorio.android.iotconsole.widgets.modes.icon3x3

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

import org.json.JSONObject

@Composable
fun UbiAppWidgetIcon3x3ModeUi(
    context: Context,
    modifier: GlanceModifier = GlanceModifier
) {
    // This widget's Glance state is treated as Preferences; any other state type makes the cast
    // throw.
    val prefs = LocalState.current as Preferences
    // Null when the key is absent; fromString runs only on a stored string.
    val payload = prefs[stringPreferencesKey("UBI_WIDGET_PREFS_KEY_PAYLOAD")]?.let {
        UbiAppWidgetPayload.fromString(it)
    }

    Box(modifier = modifier.background(Color.Transparent), contentAlignment = Alignment.Center) {

        when {

            // Once this branch is ruled out, the later branches can use payload as non-null.
            payload == null -> {
                UbiAppWidgetUiError(error = UbiError.WidgetRequireAuthenticationAndTargetChannel)
            }

            payload.errorMessage != null -> {
                // Error text that is not valid JSON becomes an empty object, so the field checks
                // below do not match.
                val errorJsonObject = try {
                    JSONObject(payload.errorMessage)
                } catch (e: Exception) {
                    JSONObject()
                }

                if (errorJsonObject.optString("errorCode") == "permission_denied" &&
                    errorJsonObject.optString("desp") == "You don't have permission to access this channel."
                ) {
                    UbiAppWidgetUiError(error = UbiError.WidgetRequireAuthenticationAndTargetChannel)
                } else {
                    // Any other error is shown as the same authentication error
                    UbiAppWidgetUiError(error = UbiError.WidgetRequireAuthenticationAndTargetChannel)
                }
            }

            else -> UbiAppWidgetIcon3x3ModeUiAuthed(context, payload = payload)
        }
    }
}
