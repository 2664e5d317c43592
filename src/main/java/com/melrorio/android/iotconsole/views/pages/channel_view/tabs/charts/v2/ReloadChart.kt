/*
 * Suspending entry point that reloads one channel's chart by passing the same context and channel
 * to reloadWithoutLoading.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import android.content.Context

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

suspend fun reloadChart(
    context: Context,
    channel: UbiChannel,
) {
    reloadWithoutLoading(
        context = context,
        channel = channel
    )
}
