/*
 * Configures one home-screen widget before the host places it. onCreate sets a cancelled result,
 * reads the widget id from the launching intent and shows a Compose screen whose submit callback
 * runs onSubmit in a coroutine. onSubmit stores the chosen channel id in that widget's Glance
 * preferences, returns RESULT_OK with the widget id, asks UbiWidgetService to refresh all widgets
 * and closes the activity. Subclasses supply the controls by overriding ComposeConfigureUi, which
 * draws nothing here.
 */
package com.melrorio.android.iotconsole.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.melrorio.android.iotconsole.services.UbiWidgetService
import com.melrorio.android.iotconsole.ui.theme.MelroRioConnectTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async

open class UbiAppWidgetConfigureActivity : ComponentActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent; onSubmit uses this value to find
     * the widget's Glance id.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        onBackPressedDispatcher.addCallback {
            // Make sure to cancel the widget configuration if the user press back
            setResult(RESULT_CANCELED)
            finish()
        }

        // Find the widget id from the intent.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If this activity was started with an intent without an app widget ID,
        // finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The cancelled result set above is still in place, so the host drops the widget
            // placement.
            finish()
            return
        }

        setContent {
            val coroutineScope = rememberCoroutineScope()

            MelroRioConnectTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background
                ) {
                    ComposeConfigureUi(
                        context = applicationContext,
                        appWidgetId = appWidgetId,
                        onSubmit = { channelId ->
                            coroutineScope.async {
                                try {
                                    onSubmit(channelId)
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so that leaving the screen stops
                                    // the coroutine rather than showing the error toast.
                                    throw e
                                } catch (e: Exception) {
                                    // Any other failure only shows a toast. The activity stays
                                    // open and its result is still cancelled, so the user can try
                                    // again.
                                    Toast.makeText(
                                        applicationContext,
                                        "Could not save widget settings",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        })
                }
            }
        }

    }

    /**
     * Empty by default; a subclass must override it to draw controls and call onSubmit with the
     * chosen channel id.
     */
    @Composable
    open fun ComposeConfigureUi(
        context: Context, @Suppress("UNUSED_PARAMETER") appWidgetId: Int,
        onSubmit: (String) -> Unit
    ) {
    }

    open suspend fun onSubmit(channelId: String) {
        val context = this
        val glanceAppWidgetManager = GlanceAppWidgetManager(context)
        // Turns the host's integer id into the Glance id that keys the widget state, then maps it
        // back to an integer for the result intent.
        val glanceId =
            glanceAppWidgetManager.getGlanceIdBy(appWidgetId = appWidgetId)
        val glanceWidgetId =
            glanceAppWidgetManager.getAppWidgetId(glanceId)

        // This suspends until the preferences are written, so the result and the refresh below
        // happen only after the channel id is stored.
        updateAppWidgetState(
            context, PreferencesGlanceStateDefinition, glanceId
        ) { prefs ->
            prefs
                .toMutablePreferences()
                .apply {
                    // Replaces any channel id saved earlier for this widget.
                    this[stringPreferencesKey("UBI_WIDGET_PREFS_KEY_EXPECT_CHANNEL_ID")] = channelId
                }
        }

        val resultValue =
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, glanceWidgetId)
        // RESULT_OK with the widget id tells the host to keep the placed widget.
        setResult(Activity.RESULT_OK, resultValue)

        UbiWidgetService.singleton.notifyAllWidgetsUpdate(context = context)

        finish()
    }

}
