/*
 * Refreshes chart-mode home screen widgets, either on the system's periodic update or on a custom
 * refresh broadcast. Both paths run on the IO dispatcher and lead into applyWidgetUpdateWork,
 * which works out the target widget ids and hands them to UbiUpdateWidgetWorker along with a
 * callback. That callback writes a payload as JSON into the widget's Glance preferences state and
 * then asks the widget to redraw, so the state write must come before the update call.
 */
package com.melrorio.android.iotconsole.widgets.receivers

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.melrorio.android.iotconsole.widgets.modes.chart.UbiAppWidgetChartMode
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetPayload
import com.melrorio.android.iotconsole.workers.UbiUpdateWidgetWorker
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UbiAppWidgetReceiverChartMode : GlanceAppWidgetReceiver() {

    /**
     * The getter builds a new UbiAppWidgetChartMode instance on each access.
     */
    override val glanceAppWidget: GlanceAppWidget
        get() = UbiAppWidgetChartMode()
    private val correspondWidgetClass = UbiAppWidgetChartMode::class
    private val workCoroutineContext = EmptyCoroutineContext
    /**
     * The scope is built from an empty context, so each launch below supplies its own dispatcher.
     */
    private val coroutineScope = CoroutineScope(workCoroutineContext)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        coroutineScope.launch(Dispatchers.IO) {
            // The system passes its own ids, so only those widgets are refreshed.
            applyWidgetUpdateWork(context, appWidgetIds)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            // A missing extra falls back to -1, which below means refresh every widget.
            val appWidgetId = intent.getIntExtra(ACTION_REFRESH_PARAMS_APP_WIDGET_ID, -1)
            // The broadcast stays pending until the update ends, so the process is kept alive.
            val pendingResult = goAsync()
            coroutineScope.launch(Dispatchers.IO) {
                // -1 means no specific widget was given: refresh all of them
                val appWidgetIds = if (appWidgetId == -1) null else intArrayOf(appWidgetId)
                try {
                    applyWidgetUpdateWork(context, appWidgetIds)
                } finally {
                    // Finishing inside finally releases the broadcast even if the update throws.
                    pendingResult.finish()
                }
            }
        }
    }

    private suspend fun applyWidgetUpdateWork(context: Context, appWidgetIds: IntArray? = null) {
        val glanceAppWidgetManager = GlanceAppWidgetManager(context)
        val glanceIds = glanceAppWidgetManager.getGlanceIds(correspondWidgetClass.java)
        // Without explicit ids, update every widget of this mode
        val androidAppWidgetId = appWidgetIds ?: glanceIds
            .map { glanceAppWidgetManager.getAppWidgetId(it) }.toIntArray()
        val workerInstance = UbiUpdateWidgetWorker(
            context,
            androidAppWidgetId,
            ::updateGlanceAppWidget,
        )
        // The worker's doWork runs directly inside this coroutine instead of being scheduled.
        workerInstance.doWork()
    }

    private suspend fun updateGlanceAppWidget(
        context: Context, glanceAppWidgetId: GlanceId, widgetPayload: UbiAppWidgetPayload
    ) {
        // Copies the existing preferences and overwrites only the payload key, so other stored
        // keys remain.
        updateAppWidgetState(context, PreferencesGlanceStateDefinition, glanceAppWidgetId) { pref ->
            pref.toMutablePreferences().also { mutablePreferences ->
                mutablePreferences[stringPreferencesKey("UBI_WIDGET_PREFS_KEY_PAYLOAD")] =
                    widgetPayload.toJSON().toString()
            }
        }
        // Runs after the state write, so the redraw reads the new payload.
        UbiAppWidgetChartMode().update(context, glanceAppWidgetId)
    }

    companion object {
        /**
         * Senders use this action, optionally with the appWidgetId extra, to target one widget.
         */
        const val ACTION_REFRESH = "ACTION_REFRESH"
        const val ACTION_REFRESH_PARAMS_APP_WIDGET_ID = "appWidgetId"
    }
}
