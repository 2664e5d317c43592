/*
 * Bundles a channel, its time zone and fetched feeds for a chart, and derives the dates the feed
 * request covers, dropping an end that falls exactly on midnight in that zone.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components

import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.extensions.datesBetween
import com.melrorio.android.iotconsole.extensions.startOfDay
import java.util.Date

data class ChartData(
    var channel: UbiChannel,
    var timezone: UbiTimezone,
    var feeds: UbiChannelFeeds,
    var useSummary: Boolean
) {
    val dates: List<Date>
        get() {
            val rb = this.feeds.requestBegin
            val re = this.feeds.requestEnd

            // If either request bound is missing, there is no range, so an empty list is returned.
            if (rb == null || re == null) return emptyList()

            var ret =
                rb.datesBetween(rb, re)
            // An end exactly at midnight is exclusive, so that day is dropped
            if (ret.size > 1 && re == re.startOfDay(
                    timezone.toTimeZone()
                )
            ) {
                // The size check keeps a lone date even if it equals the midnight end.
                ret = ret.filter { it != re }
            }

            return ret
        }
}
