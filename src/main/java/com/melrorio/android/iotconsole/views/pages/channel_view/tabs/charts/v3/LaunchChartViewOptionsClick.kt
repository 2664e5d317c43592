/*
 * Starts the chart view options click handling in a coroutine, so non-suspending callers such as
 * click handlers can trigger it without blocking.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options.UbiChartViewOptionsProviderState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchChartViewOptionsClick(
    scope: CoroutineScope,
    context: Context,
    channel: UbiChannel,
    chartViewOptionsProviderState: State<UbiChartViewOptionsProviderState>,
    scrollState: ScrollState,
    reloadCounter: MutableState<Int>
) {
    // The job is tied to the given scope, so cancelling that scope cancels the pending action; the
    // returned Job is discarded.
    scope.launch {
        onClickChartViewOptionsAction(
            context,
            channel,
            chartViewOptionsProviderState,
            scrollState,
            reloadCounter
        )
    }
}
