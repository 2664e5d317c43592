/*
 * Bundles a channel, its time zone, its feeds and a summary flag, and works out the days covered
 * by the feeds' request range. That day list is rebuilt on every read from the feeds' current
 * begin and end.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components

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
        val requestBegin = feeds.requestBegin
        val requestEnd = feeds.requestEnd
        // Without both bounds there is no range, so the list is empty.
        return if (requestBegin == null || requestEnd == null) listOf()
        else requestBegin.datesBetween(requestBegin, requestEnd).let {
            // An end falling exactly on the start of a day is exclusive, so that day is dropped
            if (it.size <= 1 || requestEnd != requestEnd.startOfDay(timezone.toTimeZone()))
                // A list with one or no entries is kept as is, even when the end falls at
                // midnight.
                it
            else {
                it.filter { it != requestEnd }
            }
        }
    }
}
