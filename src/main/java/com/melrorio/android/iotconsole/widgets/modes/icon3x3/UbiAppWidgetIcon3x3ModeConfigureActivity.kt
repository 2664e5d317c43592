/*
 * Configuration screen for an app widget. It reads the widget id from the launching intent and
 * shows a Compose form. When a channel id is submitted, it stores that id and the widget type in
 * the widget's Glance preferences state. It then returns RESULT_OK with the resolved widget id,
 * asks the widget service to refresh that widget, and closes. The result stays RESULT_CANCELED
 * unless onSubmit reaches setResult, so backing out or a missing id reports cancellation to the
 * host.
 */
package com.melrorio.android.iotconsole.widgets.modes.icon3x3

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.melrorio.android.iotconsole.services.UbiWidgetService
import com.melrorio.android.iotconsole.ui.theme.MelroRioConnectTheme
import kotlinx.coroutines.async

class UbiAppWidgetIcon3x3ModeConfigureActivity : ComponentActivity() {
    /**
     * Holds INVALID_APPWIDGET_ID until it is read from the intent extras; onSubmit depends on it
     * having been set to a real id.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that any early finish, including the invalid-id return below, reports
        // cancellation to the widget host.
        setResult(RESULT_CANCELED)

        // Back navigation sets RESULT_CANCELED again before finishing.
        onBackPressedDispatcher.addCallback(this) {
            setResult(RESULT_CANCELED)
            finish()
        }

        // Find the widget id from the intent.
        intent.extras?.let { extras ->
            appWidgetId =
                extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContent {
            // This scope is tied to the composition; each submit launches onSubmit with async, and
            // the returned Deferred is never awaited.
            val scope = rememberCoroutineScope()
            MelroRioConnectTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background
                ) {
                    UbiAppWidgetIcon3x3ModeConfigureUi(
                        onSubmit = { channelId: String ->
                            scope.async {
                                onSubmit(channelId)
                            }
                        }
                    )
                }
            }
        }
    }

    suspend fun onSubmit(channelId: String) {
        val context = this@UbiAppWidgetIcon3x3ModeConfigureActivity

        val glanceAppWidgetManager = GlanceAppWidgetManager(context)
        // Maps the platform widget id to a GlanceId, then converts it back; that round-tripped id
        // is used for the result and the refresh.
        val glanceId = glanceAppWidgetManager.getGlanceIdBy(appWidgetId)
        val resolvedAppWidgetId = glanceAppWidgetManager.getAppWidgetId(glanceId)

        // Both keys are written in a single update of this widget's Preferences state.
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId) {
            it.toMutablePreferences().apply {
                set(stringPreferencesKey("UBI_WIDGET_PREFS_KEY_EXPECT_CHANNEL_ID"), channelId)
                set(stringPreferencesKey("UBI_WIDGET_PREFS_KEY_WIDGET_TYPE"), "Icon3x3")
            }
        }

        val resultValues = Intent()
        resultValues.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, resolvedAppWidgetId)
        // Set before finish so the host sees a successful configuration.
        setResult(RESULT_OK, resultValues)

        // Runs only after the state update returns, so the refresh sees the stored channel id.
        UbiWidgetService.singleton.notifyIcon3x3ModeWidgetUpdate(context, resolvedAppWidgetId)

        finish()
    }
}
