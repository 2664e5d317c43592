/*
 * Runs as the configuration screen for an app widget. It reads the widget id from the launching
 * intent and shows a Compose form. On submit, it stores the chosen channel and a chart type in
 * that widget's Glance preferences state. The result defaults to canceled, so backing out or a
 * missing id reports cancellation to the host. Only a completed submit returns OK with the widget
 * id and asks the widget service to update that widget.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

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

class UbiAppWidgetChartModeConfigureActivity : ComponentActivity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set canceled first so that any exit before submit reports cancellation.
        setResult(RESULT_CANCELED)

        onBackPressedDispatcher.addCallback(
            this,
        ) {
            setResult(RESULT_CANCELED)
            finish()
        }

        // Missing extras and a missing key both fall back to the invalid id.
        appWidgetId = intent.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id there is no widget to configure, so close with the canceled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContent {
            val scope = rememberCoroutineScope()
            MelroRioConnectTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background,
                ) {
                    // The submit work runs in a coroutine launched from this composition's scope.
                    UbiAppWidgetChartModeConfigureUi(
                        onSubmit = { channelId ->
                            scope.async { onSubmit(channelId) }
                        },
                    )
                }
            }
        }
    }

    private suspend fun onSubmit(channelId: String) {
        val glanceIdManager = GlanceAppWidgetManager(this)
        val glanceId = glanceIdManager.getGlanceIdBy(appWidgetId)
        // Converts the Glance id back to the platform id used in the result and the update call.
        val wId = glanceIdManager.getAppWidgetId(glanceId)

        // Both keys are written in one state update on a mutable copy of the existing preferences.
        updateAppWidgetState(this, PreferencesGlanceStateDefinition, glanceId) { prefs ->
            prefs.toMutablePreferences().apply {
                set(stringPreferencesKey("UBI_WIDGET_PREFS_KEY_EXPECT_CHANNEL_ID"), channelId)
                set(stringPreferencesKey("UBI_WIDGET_PREFS_KEY_WIDGET_TYPE"), "Chart")
            }
        }

        // The OK result carrying the widget id confirms the configuration to the host.
        setResult(RESULT_OK, Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wId)
        })

        UbiWidgetService.singleton.notifyChartModeWidgetUpdate(this, wId)

        // Finish only after the state is saved and the result is set.
        finish()
    }
}
