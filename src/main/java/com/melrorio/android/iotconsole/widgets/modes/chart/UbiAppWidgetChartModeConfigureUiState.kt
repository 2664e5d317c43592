/*
 * Data class holding state for the chart-mode configuration UI, with defaults.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

data class UbiAppWidgetChartModeConfigureUiState(
    val foo: Int = 1,
)
