/*
 * Suspending bridge that reads the current options provider state and forwards it, with the scroll
 * state, reload counter, context and channel, to onClickChartViewOptions.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.UbiChartViewOptionsProviderState

/**
 * Click the chart view options.
 */
suspend fun onClickChartViewOptionsAction(
    context: Context,
    channel: UbiChannel,
    chartViewOptionsProviderState: State<UbiChartViewOptionsProviderState>,
    scrollState: ScrollState,
    reloadCounter: MutableState<Int>
) {
    // Read once at call time; later changes to the provider state are not seen by this invocation.
    val chartViewOptionsState = chartViewOptionsProviderState.value
    onClickChartViewOptions(
        scrollState,
        reloadCounter,
        context,
        channel,
        chartViewOptionsState
    )
}
