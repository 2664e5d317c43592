/*
 * Defines a Glance app widget that keeps preference-backed state by default and always renders the
 * shared debug info lambda. Its companion holds the preference key names and widget type strings.
 */
package com.melrorio.android.iotconsole.widgets

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition

/**
 * Subclasses or callers can replace the state store, because the state definition is an open var.
 */
open class UbiAppWidget(
    override var stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition,
) : GlanceAppWidget() {

    companion object {
        const val UBI_WIDGET_PREFS_KEY_EXPECT_CHANNEL_ID =
            "UBI_WIDGET_PREFS_KEY_EXPECT_CHANNEL_ID"
        const val UBI_WIDGET_PREFS_KEY_PAYLOAD =
            "UBI_WIDGET_PREFS_KEY_PAYLOAD"
        const val UBI_WIDGET_PREFS_KEY_WIDGET_TYPE =
            "UBI_WIDGET_PREFS_KEY_WIDGET_TYPE"

        object UbiWidgetType {
            const val Chart = "Chart"
            const val Icon3x3 = "Icon3x3"
        }
    }

    /**
     * Glance calls this for each widget instance, but the id is ignored, so all instances show the
     * same content.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent(ComposableSingletonsUbiAppWidgetKt.lambda_1)
    }
}
