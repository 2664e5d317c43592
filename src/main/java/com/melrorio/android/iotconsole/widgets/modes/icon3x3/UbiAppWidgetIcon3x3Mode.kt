/*
 * Draws the 3x3 icon widget: on each Glance update it composes UbiAppWidgetIcon3x3ModeUi across
 * the whole widget.
 */
package com.melrorio.android.iotconsole.widgets.modes.icon3x3

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.fillMaxSize

import com.melrorio.android.iotconsole.widgets.UbiAppWidget

class UbiAppWidgetIcon3x3Mode : UbiAppWidget() {

	override suspend fun provideGlance(context: Context, id: GlanceId) {
		provideContent {
			// The root fills the widget and is marked as the widget's background layer.
			UbiAppWidgetIcon3x3ModeUi(context, GlanceModifier.fillMaxSize().appWidgetBackground())
		}
	}
}
