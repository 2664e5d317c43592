/*
 * Refreshes the 3x3 icon widget, either when the system sends a periodic update or when an
 * ACTION_REFRESH broadcast arrives. Both paths launch a coroutine on Dispatchers.IO in the
 * receiver's own scope and go through applyWidgetUpdateWork. That method settles which app widget
 * ids to refresh and passes them to UbiUpdateWidgetWorker, with updateGlanceAppWidget as the
 * callback. The callback stores the payload in the widget's Preferences state and only then asks
 * the widget to redraw.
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

import com.melrorio.android.iotconsole.widgets.modes.icon3x3.UbiAppWidgetIcon3x3Mode
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetPayload
import com.melrorio.android.iotconsole.workers.UbiUpdateWidgetWorker

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UbiAppWidgetReceiverIcon3x3Mode: GlanceAppWidgetReceiver() {
    companion object {
        /**
         * Intent action that starts an on-demand refresh through onReceive.
         */
        const val ACTION_REFRESH: String = "ACTION_REFRESH"
        /**
         * Optional extra key naming the single widget to refresh; when it is absent, all instances
         * are refreshed.
         */
        const val ACTION_REFRESH_PARAMS_APP_WIDGET_ID: String = "appWidgetId"
    }

    private val correspondWidgetClass = UbiAppWidgetIcon3x3Mode::class.java
    private val workCoroutineContext = EmptyCoroutineContext
    private val coroutineScope = CoroutineScope(workCoroutineContext)
    /**
     * The getter builds a new widget instance on each access.
     */
    override val glanceAppWidget: GlanceAppWidget
        get() = UbiAppWidgetIcon3x3Mode()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        coroutineScope.launch(Dispatchers.IO) {
            applyWidgetUpdateWork(context, appWidgetIds)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when(intent.action) {
            ACTION_REFRESH -> {
                // -1 marks a missing extra. With appWidgetId 42 only that widget is refreshed;
                // without the extra, null is passed, so every placed instance is refreshed.
                val appWidgetId = intent.getIntExtra(ACTION_REFRESH_PARAMS_APP_WIDGET_ID, -1)
                // The broadcast stays pending until the update ends, so the process is kept alive.
                val pendingResult = goAsync()
                coroutineScope.launch(Dispatchers.IO) {
                    try {
                        applyWidgetUpdateWork(
                            context,
                            if(appWidgetId != -1) intArrayOf(appWidgetId) else null
                        )
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    suspend fun applyWidgetUpdateWork(context: Context, appWidgetIds: IntArray? = null) {
        val glanceManager = GlanceAppWidgetManager(context)
        // Every placed instance of the 3x3 widget class; this lookup runs even when the ids are
        // given.
        val glanceWidgetIds = glanceManager.getGlanceIds(correspondWidgetClass)

        // Convert the glanceWidgetIds to appWidgetIds([Int])
        val finalAppWidgetIds = appWidgetIds ?: glanceWidgetIds.map {
            glanceManager.getAppWidgetId(it)
        }.toIntArray()

        // doWork is called directly rather than scheduled, so the worker runs inside the current
        // coroutine.
        UbiUpdateWidgetWorker(
            context,
            finalAppWidgetIds,
            ::updateGlanceAppWidget
        ).doWork()
    }

    suspend fun updateGlanceAppWidget(context: Context, glanceAppWidgetId: GlanceId, widgetPayload: UbiAppWidgetPayload) {
        try {
            updateAppWidgetState(
                context,
                PreferencesGlanceStateDefinition,
                glanceAppWidgetId
            ) { prefs ->
                prefs.toMutablePreferences().apply {
                    // The payload is stored as a JSON string under a fixed key, replacing any
                    // earlier payload.
                    this[stringPreferencesKey("UBI_WIDGET_PREFS_KEY_PAYLOAD")] = widgetPayload.toJSON().toString()
                }
            }

            // The redraw runs after the state write has finished.
            UbiAppWidgetIcon3x3Mode().update(context, glanceAppWidgetId)
        } catch (ex: Exception) {
            // Failures while storing the payload or redrawing the widget are ignored
        }
    }
}
