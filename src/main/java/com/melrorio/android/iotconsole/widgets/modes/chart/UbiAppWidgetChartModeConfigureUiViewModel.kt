/*
 * Configures a chart-mode widget through the shared base, using the application Context looked up
 * in UbiInjectService, so that entry must be registered before construction.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

import android.content.Context

import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.widgets.UbiAppWidgetConfigureUiViewModel

class UbiAppWidgetChartModeConfigureUiViewModel(): UbiAppWidgetConfigureUiViewModel(
	UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
)
