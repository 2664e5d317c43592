/*
 * Holds two fixed composable text contents for the chart widget's configuration screen as single
 * shared lambda instances: a channel label and the label inside the add-widget button's Row.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

internal object ComposableSingletonsUbiAppWidgetChartModeConfigureUiKt {
	/**
	 * Channel label, coloured from the app style sheet so it follows the current theme rather than
	 * a fixed colour.
	 */
	val lambda1: @Composable () -> Unit = {
		Text(stringResource(id = R.string.widgetConfigureUi_label_channel),
			color = UbiAppStyle.styleSheet.melroRioTextColor)
	}

	// Content of the "add widget" button
	val lambda2: @Composable RowScope.() -> Unit = {
		Text(stringResource(id = R.string.widgetConfigureUi_btn_addWidget),
			color = Color.White)
	}
}
