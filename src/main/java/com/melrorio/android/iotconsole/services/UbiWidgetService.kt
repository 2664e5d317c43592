/*
 * Sends refresh broadcasts to the two widget receivers, either to both or to one widget by id, and
 * returns whether sending finished without an exception. Each method runs its sends in
 * coroutineScope with a 500 ms withTimeout per broadcast. Any exception, including a timeout,
 * becomes false instead of reaching the caller. The class holds no fields, and callers reach it
 * through the companion's shared instance.
 */
package com.melrorio.android.iotconsole.services

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import com.melrorio.android.iotconsole.widgets.receivers.UbiAppWidgetReceiverChartMode
import com.melrorio.android.iotconsole.widgets.receivers.UbiAppWidgetReceiverIcon3x3Mode
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

class UbiWidgetService {

    companion object {
        val singleton = UbiWidgetService()
    }

    /**
     * Sends the icon refresh before the chart refresh; if the first send throws, the second is
     * never sent and the result is false. No widget id extra is added, so neither receiver is
     * given a target id.
     */
    suspend fun  notifyAllWidgetsUpdate(context: Context) :Boolean{
        return try {
            coroutineScope {
                withTimeout(500){
                    val intent1 = Intent(context, UbiAppWidgetReceiverIcon3x3Mode::class.java).apply {
                        action = UbiAppWidgetReceiverIcon3x3Mode.ACTION_REFRESH
                    }
                    context.sendBroadcast(intent1)
                }
                withTimeout(500){
                    val intent2 = Intent(context, UbiAppWidgetReceiverChartMode::class.java).apply {
                        action = UbiAppWidgetReceiverChartMode.ACTION_REFRESH
                    }
                    context.sendBroadcast(intent2)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun  notifyChartModeWidgetUpdate(context: Context, appWidgetId: Int) : Boolean {
        return try {
            coroutineScope {
                withTimeout(500){
                    val intent = Intent(context, UbiAppWidgetReceiverChartMode::class.java ).apply {
                        action = UbiAppWidgetReceiverChartMode.ACTION_REFRESH
                        // Only the single-widget methods attach an id, under the standard
                        // AppWidgetManager extra key.
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    }
                    context.sendBroadcast(intent)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Follows the chart method step for step but targets the icon receiver.
     */
    suspend fun notifyIcon3x3ModeWidgetUpdate(context: Context, appWidgetId: Int) : Boolean {
        return try {
            coroutineScope {
                withTimeout(500){
                    val intent = Intent(context, UbiAppWidgetReceiverIcon3x3Mode::class.java).apply {
                        action = UbiAppWidgetReceiverIcon3x3Mode.ACTION_REFRESH
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    }
                    context.sendBroadcast(intent)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

}
