/*
 * Holds the Compose state for a channel's charts tab and fills it from the remote service.
 * loadChartViewData turns the selected period into a from/to range at midnight in the channel's
 * time zone. It then fetches raw feeds or summary feeds on the IO dispatcher, depending on misc,
 * and publishes the result as chartData. loadRules separately fetches the channel's rules and
 * keeps only the enabled numeric ones. Set period and misc before calling loadChartViewData,
 * because it reads them only once, at the start of the call.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedTimezone
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFeed
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeedsFieldPack
import com.melrorio.android.iotconsole.entities.rule.All
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.extensions.endOfDay
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.channel.fetchFeeds
import com.melrorio.android.iotconsole.services.remote.channel.fetchFeedsSummary
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.ChartData
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.Misc
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options.Period

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UbiChannelChartsViewV2State {
    /**
     * Stays null until the first load finishes. Each successful load replaces it with a new
     * ChartData, so composables reading it recompose.
     */
    var chartData: MutableState<ChartData?> = mutableStateOf(null)
    var rules: MutableState<List<UbiChannelRule>> = mutableStateOf(emptyList())
    /**
     * Read by loadChartViewData to choose the date range; changing it does not trigger a reload by
     * itself in this class.
     */
    var period: MutableState<Period> = mutableStateOf(Period.Today)
    /**
     * Only useSummary is read here, to choose between summary and raw feed requests.
     */
    var misc: MutableState<Misc> = mutableStateOf(Misc.default)

    /**
     * If a fetch throws, the exception propagates and chartData keeps its previous value.
     */
    suspend fun loadChartViewData(context: Context, channel: UbiChannel) {
        val timezone = channel.computedTimezone

        val calendar = Calendar.getInstance()
        // Day boundaries are computed in the channel's zone, not the device's, so midnight means
        // the channel's local midnight.
        calendar.timeZone = timezone.toTimeZone()
        // These start as the current instant and only keep that value if the when below takes its
        // else branch.
        var from: Date = Date()
        var to: Date = Date()

        when (period.value) {
            // With now at 15 March 14:30 in the channel's zone, from is 15 March 00:00 and to is
            // 16 March 00:00, so the range covers one whole local day.
            Period.Today -> {
                val now = Date()

                calendar.time = now
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                from = calendar.time

                calendar.time = now
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                to = calendar.time
            }

            // Going back two days includes today: with now on 15 March, from is 13 March 00:00 and
            // to is 16 March 00:00, which is three full days.
            Period.In3Days -> {
                val now = Date()

                calendar.time = now
                calendar.add(Calendar.DAY_OF_MONTH, -2)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                from = calendar.time

                calendar.time = now
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                to = calendar.time
            }

            // Going back six days gives seven days with today: with now on 15 March, the range is
            // 9 March 00:00 to 16 March 00:00.
            Period.In1Week -> {
                val now = Date()

                calendar.time = now
                calendar.add(Calendar.DAY_OF_MONTH, -6)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                from = calendar.time

                calendar.time = now
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                to = calendar.time
            }

            // The range covers one month back plus one day. With now on 15 March, the date becomes
            // 15 February and then 16 February, so the range is 16 February 00:00 to 16 March
            // 00:00.
            Period.In1Month -> {
                val now = Date()

                calendar.time = now
                calendar.add(Calendar.MONTH, -1)
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                from = calendar.time

                calendar.time = now
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                to = calendar.time
            }

            is Period.Custom -> {
                // The range is the whole local day of the chosen date, from its midnight to the
                // next midnight.
                calendar.time = (period.value as Period.Custom).date
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                from = calendar.time

                calendar.time = (period.value as Period.Custom).date
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                to = calendar.time
            }

            else -> {
                // "Recently" uses the server's default range
            }
        }

        val useSummary = misc.value.useSummary

        // The load helpers are ordinary blocking functions, so they run on the IO dispatcher.
        // Recently sends no range and lets the server choose one; the other periods send the
        // computed from and to.
        val feeds: UbiChannelFeeds = withContext(Dispatchers.IO) {
            if (useSummary) {
                if (period.value == Period.Recently) {
                    loadFeedsSummary(context, channel, timezone)
                } else {
                    loadFeedsSummary(context, channel, from, to, timezone)
                }
            } else {
                if (period.value == Period.Recently) {
                    loadFeeds(context, channel, timezone)
                } else {
                    loadFeeds(context, channel, from, to, timezone)
                }
            }
        }

        // This assignment runs back on the caller's context after withContext returns.
        chartData.value = ChartData(channel, timezone, feeds, useSummary)
    }

    private fun loadFeeds(
        context: Context,
        channel: UbiChannel,
        from: Date,
        to: Date,
        timezone: UbiTimezone,
    ): UbiChannelFeeds {
        return UbiRemoteService.singleton
            .fetchFeeds(
                context = context,
                channel = channel,
                from = from,
                to = to,
                timezone = timezone,
            )
            .feeds
    }

    /**
     * The server chooses the range for this request. Afterward, the range is widened to whole
     * local days around the returned end, and each field's feeds are trimmed to that range.
     */
    private fun loadFeeds(
        context: Context,
        channel: UbiChannel,
        timezone: UbiTimezone,
    ): UbiChannelFeeds {
        val feeds = UbiRemoteService.singleton
            .fetchFeeds(
                context,
                channel,
                null,
                null,
                timezone,
            )
            .feeds

        // When the response has an end time, both bounds become the start and end of that end
        // time's day in the channel's zone. When it has none, the bounds are left as returned.
        feeds.requestEnd?.let {
            feeds.requestBegin = it.startOfDay(timezone.toTimeZone())
            feeds.requestEnd = it.endOfDay(timezone.toTimeZone())
        }

        // keep only feeds within the requested range
        for ((fieldId, fieldPack) in feeds.data) {
            // Feeds inside the range are copied into a new list instead of being removed from the
            // original pack.
            val fieldFeeds = arrayListOf<UbiChannelFeedsFeed>()
            for (fieldFeed in fieldPack.fieldFeeds) {
                // Both bounds are inclusive, so a feed created exactly at requestBegin or
                // requestEnd is kept.
                if (fieldFeed.createdAt >= feeds.requestBegin && fieldFeed.createdAt <= feeds.requestEnd) {
                    fieldFeeds.add(fieldFeed)
                }
            }
            // The pack is replaced for a key that already exists, keeping its field and swapping
            // in the filtered feeds.
            feeds.data[fieldId] = UbiChannelFeedsFieldPack(fieldPack.field, fieldFeeds)
        }

        return feeds
    }

    /**
     * Unlike the raw path, the summary result is returned as the server sends it, with no change
     * to its range or data.
     */
    private fun loadFeedsSummary(
        context: Context,
        channel: UbiChannel,
        from: Date,
        to: Date,
        timezone: UbiTimezone,
    ): UbiChannelFeeds {
        return UbiRemoteService.singleton
            .fetchFeedsSummary(
                context = context,
                channel = channel,
                from = from,
                to = to,
                timezone = timezone,
            )
            .feeds
    }

    /**
     * Summary counterpart of the Recently request: both bounds are null and the response is
     * returned unchanged.
     */
    private fun loadFeedsSummary(
        context: Context,
        channel: UbiChannel,
        timezone: UbiTimezone,
    ): UbiChannelFeeds {
        return UbiRemoteService.singleton
            .fetchFeedsSummary(
                context = context,
                channel = channel,
                from = null,
                to = null,
                timezone = timezone,
            )
            .feeds
    }

    /**
     * This is independent of loadChartViewData and can run before, after or alongside it.
     */
    suspend fun loadRules(context: Context, channel: UbiChannel) {
        val fetchedRules: List<UbiChannelRule> = withContext(Dispatchers.IO) {
            UbiChannelRule.All(context, channel.channelId)
        }

        // The whole list is replaced. Rules that are disabled or not numeric are dropped, so an
        // empty result clears any earlier rules.
        this.rules.value = fetchedRules
            .filter { it.ruleStatus == UbiChannelRuleStatus.ENABLED && it.ruleType == UbiChannelRuleType.NUMERIC }
    }

    companion object
}
