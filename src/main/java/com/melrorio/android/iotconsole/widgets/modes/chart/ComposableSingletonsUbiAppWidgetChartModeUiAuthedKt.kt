/*
 * Holds one shared composable lambda that draws nothing, for use where empty content is required.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

import androidx.compose.runtime.Composable

internal object ComposableSingletonsUbiAppWidgetChartModeUiAuthedKt {
	// Empty content
	val lambda1: @Composable () -> Unit = {}
}
