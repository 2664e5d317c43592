/*
 * Supplies the dispose step for a Compose disposable effect, resetting the shared chart view state
 * when the effect leaves composition or restarts.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.Misc
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.Period

fun chartViewOptionsDisposable(
    reloadCounter: MutableState<Int>,
    chartsViewState: State<UbiChannelChartsViewV3State>
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // clean-up
        reloadCounter.value = 0
        // Fields are cleared inside the current state object, so readers holding the same inner
        // states observe the reset.
        chartsViewState.value.chartData.value = null
        chartsViewState.value.rules.value = emptyList()
        chartsViewState.value.period.value = Period.Today
        chartsViewState.value.misc.value = Misc.default
    }
}
