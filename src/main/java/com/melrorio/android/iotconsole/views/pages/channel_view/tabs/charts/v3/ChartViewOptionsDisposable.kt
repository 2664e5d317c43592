package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.Misc
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.Period
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.UbiChartViewOptionsProviderState

/**
 * On dispose, resets the reload counter and shared options so the next composition starts at Today
 * with no chart data, rules or misc settings.
 */
fun chartViewOptionsDisposable(
    reloadCounter: MutableState<Int>,
    chartViewOptionsProviderState: State<UbiChartViewOptionsProviderState>
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // clean-up
        reloadCounter.value = 0
        chartViewOptionsProviderState.value.chartData.value = null
        chartViewOptionsProviderState.value.rules.value = emptyList()
        chartViewOptionsProviderState.value.period.value = Period.Today
        chartViewOptionsProviderState.value.misc.value = Misc.default
    }
}
