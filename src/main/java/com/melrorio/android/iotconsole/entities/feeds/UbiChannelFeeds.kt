/*
 * Holds the feeds returned for one channel, keyed by string with one field pack per key, along
 * with the query window, response metadata and helper dates. merge folds a second result for the
 * same channel into this one. For each key it unions the two feed lists and sorts them by creation
 * time. It widens the first and last feed dates and clears the window and record counts.
 * FeedSummaryInfo carries summary statistics and can convert them through a field's unit once.
 */
package com.melrorio.android.iotconsole.entities.feeds

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.services.error.UbiError
import java.util.Date

data class UbiChannelFeeds(
    val channel: UbiChannel,
    // Query Parameters
    var start: Date? = null,
    var end: Date? = null,
    var timezone: String? = null,
    // Meta
    var is_truncated: Boolean? = null,
    var num_records: Int? = null,
    var results: Int? = null,
    // Data
    var data: MutableMap<String, UbiChannelFeedsFieldPack> = mutableMapOf(),
    // Helpers
    var firstFeedDate: Date? = null,
    var lastFeedDate: Date? = null,
    var requestBegin: Date? = null,
    var requestEnd: Date? = null
) {
    // Methods
    @Throws(UbiError.InconsistentData::class)
    fun merge(feeds: UbiChannelFeeds) {
        // Both channelId and timezone must match, and the throw happens before any state is
        // changed.
        if (feeds.channel.channelId != channel.channelId || feeds.channel.timezone != channel.timezone) {
            throw UbiError.InconsistentData
        }
        // Walks every key present in either map. Iterable.union yields a set, so feeds that are
        // equal on both sides appear once.
        data.keys.union(feeds.data.keys).forEach {
            val meFeedFieldPack = data[it]
            val meFeedFields = meFeedFieldPack?.fieldFeeds ?: listOf()
            val otherFeedFieldPack = feeds.data[it]
            val otherFeedFields = otherFeedFieldPack?.fieldFeeds ?: listOf()
            // A key whose pack is missing on both sides, so no field is known, is skipped and left
            // untouched.
            val field = meFeedFieldPack?.field ?: otherFeedFieldPack?.field ?: return@forEach
            // The entry is replaced by a new pack whose feeds are sorted by createdAt, oldest
            // first.
            data[it] = UbiChannelFeedsFieldPack(
                field = field,
                fieldFeeds = (meFeedFields.union(otherFeedFields)).sortedBy { feed -> feed.createdAt }
            )
        }
        // The merged result has no single query window, so start and end are cleared.
        start = null
        end = null
        // The truncation flag is taken from the incoming feeds alone, overwriting this one's flag.
        is_truncated = feeds.is_truncated // use feeds.truncated
        // Keep the earliest first feed date and the latest last feed date
        if (firstFeedDate != null && feeds.firstFeedDate != null) {
            // On a tie or a later own date, the incoming date is taken. For example, 10 vs 7 gives
            // 7.
            if (firstFeedDate!! >= feeds.firstFeedDate!!) {
                firstFeedDate = feeds.firstFeedDate
            }
        } else {
            // When only one side has a date it is kept, and when both are null the date stays
            // null.
            firstFeedDate = firstFeedDate ?: feeds.firstFeedDate
        }
        if (lastFeedDate != null && feeds.lastFeedDate != null) {
            if (lastFeedDate!! <= feeds.lastFeedDate!!) {
                lastFeedDate = feeds.lastFeedDate
            }
        } else {
            lastFeedDate = lastFeedDate ?: feeds.lastFeedDate
        }
        // The counts no longer describe the merged data, so they are cleared.
        num_records = null
        results = null
    }

    fun isTruncated(): Boolean {
        // An unknown flag (null) is reported as not truncated.
        return is_truncated ?: false
    }

    companion object {
        data class FeedSummaryInfo(
            val avg: Double?,
            val count: Double?,
            val max: Double?,
            val min: Double?,
            val sd: Double?,
            val sum: Double?,
            private var isConvertedByField: Boolean = false
        ) {
            /**
             * Converts at most once: a converted copy returns itself, so the unit transform is
             * never applied twice. sd and count (a number of samples) are copied unchanged.
             */
            fun convertByField(field: UbiChannelField): FeedSummaryInfo {
                // For example, an unconverted summary yields a converted copy, while calling
                // convertByField again on that copy returns it unchanged.
                return when (isConvertedByField) {
                    false -> {
                        FeedSummaryInfo(
                            avg = avg?.let { field.unit.transformValue(it) },
                            count = count,
                            max = max?.let { field.unit.transformValue(it) },
                            min = min?.let { field.unit.transformValue(it) },
                            sd = sd,
                            sum = sum?.let { field.unit.transformValue(it) }
                        ).also {
                            it.isConvertedByField = true
                        }
                    }

                    else -> this
                }
            }
        }
    }
}
