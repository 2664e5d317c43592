/*
 * Defines the chart-mode home-screen widget, which renders the chart UI across the whole widget
 * area and marks that root as the widget background.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.fillMaxSize

import com.melrorio.android.iotconsole.widgets.UbiAppWidget

class UbiAppWidgetChartMode : UbiAppWidget() {

	/**
	 * The GlanceId is not used, so every instance renders the same UI from the context.
	 */
	override suspend fun provideGlance(context: Context, id: GlanceId) {
		provideContent {
			UbiAppWidgetChartModeUi(context, GlanceModifier.fillMaxSize().appWidgetBackground())
		}
	}
}
