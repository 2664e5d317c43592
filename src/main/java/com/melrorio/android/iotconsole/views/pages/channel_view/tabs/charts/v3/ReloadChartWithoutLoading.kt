/*
 * Suspending entry point that forwards the reload counter, context and channel unchanged to
 * reloadWithoutLoading, adding no logic of its own.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * Force to re-load the charts
 */
suspend fun reloadChartWithoutLoading(
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel
) {
    reloadWithoutLoading(reloadCounter, context, channel)
}
