/*
 * Lets non-suspending code start the suspending onClickChartViewOptions by launching it in the
 * given scope; the launched job is not returned or kept.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.UbiChartViewOptionsProviderState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchChartViewOptions(
    scope: CoroutineScope,
    context: Context,
    channel: UbiChannel,
    chartViewOptionsProviderState: State<UbiChartViewOptionsProviderState>,
) {
    scope.launch {
        // The provider state is read inside the coroutine, so it uses whatever value is current
        // when the coroutine runs, not when launchChartViewOptions was called.
        onClickChartViewOptions(
            context,
            channel,
            chartViewOptionsProviderState.value
        )
    }
}
