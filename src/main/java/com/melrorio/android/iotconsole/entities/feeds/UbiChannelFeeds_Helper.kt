/*
 * Turns a raw feeds JSON response into per-field series of timestamped values for one channel.
 * FromJSONObject copies the header values (start, end, timezone, truncation flag and counts) onto
 * a new UbiChannelFeeds, then passes the "feeds" array to ConvertRawFeedsToData. The converter
 * scans the whole array once for each available field of the channel. Where an entry has no plain
 * number for a field, it uses the average from a summary object instead. It also tracks the
 * earliest and latest kept feed date across all fields, and both dates stay null when no entry is
 * kept.
 */
package com.melrorio.android.iotconsole.entities.feeds

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFields
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds.Companion.FeedSummaryInfo
import com.melrorio.android.iotconsole.extensions.iterator
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

fun UbiChannelFeeds.Companion.ConvertRawFeedsToData(feedsRaw: JSONArray, channel: UbiChannel): ConvertRawFeedsToDataResult {
    val finalData = mutableMapOf<String, UbiChannelFeedsFieldPack>()
    var firstFeedDate: Date? = null
    var lastFeedDate: Date? = null

    // The array is scanned once per field. A field whose entries are all rejected still gets a
    // pack with an empty list.
    for (field in channel.availableFields) {
        val key = field.key
        val newFields = mutableListOf<UbiChannelFeedsFeed>()
        feedsRaw.iterator<JSONObject>().forEach fieldsLoop@{ obj: JSONObject ->
            val createdAt = obj.optString("created_at")
            val createdAtLong = obj.optLong("created_at_long")
            // optDouble gives NaN when the key is missing or not numeric, so a summary object or
            // an absent value both reach the NaN branch below.
            val value = obj.optDouble(key)
            var finalValue = value
            val summary = obj.optJSONObject(key)
            var feedSummaryInfo: FeedSummaryInfo? = null

            if (value.isInfinite() || value.isNaN()) {
                // null data
                if (summary != null) {
                    // use average summary data
                    finalValue = summary.optDouble("avg")
                    // All six statistics are kept with the feed, but only avg becomes its value.
                    feedSummaryInfo = FeedSummaryInfo(
                        summary.optDouble("avg"),
                        summary.optDouble("count"),
                        summary.optDouble("max"),
                        summary.optDouble("min"),
                        summary.optDouble("sd"),
                        summary.optDouble("sum")
                    )
                } else {
                    return@fieldsLoop
                }
            }

            // This second check catches a summary whose avg is itself missing; for example,
            // {"temp": {"count": 3}} gives a NaN avg and the entry is dropped.
            if (finalValue.isNaN() || finalValue.isInfinite()) {
                // reject all NaN or infinite value
                return@fieldsLoop
            }

            // Any exception while building the feed skips only this entry instead of failing the
            // whole conversion.
            val createAtTime = try {
                UbiChannelFeedsFeed(createdAt, createdAtLong, finalValue, feedSummaryInfo)
            } catch (e: Exception) {
                return@fieldsLoop
            }

            // find first feed
            if (firstFeedDate == null || createAtTime.createdAt.before(firstFeedDate!!)) {
                // The first and last dates are shared across every field, so they span the
                // earliest and latest kept entry of any field.
                firstFeedDate = createAtTime.createdAt
            }

            // find last feed
            if (lastFeedDate == null || createAtTime.createdAt.after(lastFeedDate!!)) {
                lastFeedDate = createAtTime.createdAt
            }

            newFields.add(createAtTime)
        }
        // Entries are keyed by field key, so a repeated key would replace the earlier pack.
        finalData[key] = UbiChannelFeedsFieldPack(field, newFields)
    }
    return ConvertRawFeedsToDataResult(finalData, firstFeedDate, lastFeedDate)
}

fun UbiChannelFeeds.Companion.FromJSONObject(jsonObject: JSONObject, channel: UbiChannel): UbiChannelFeeds {
    val newFeeds = UbiChannelFeeds(channel).also { newFeed ->

        jsonObject.optString("start").let {
            // optString gives "" for a missing key, so an absent start or end leaves the value
            // UbiChannelFeeds was built with.
            if (it != "") {
                newFeed.start = UbiParseDate(it)
            }
        }

        jsonObject.optString("end").let {
            if (it != "") {
                newFeed.end = UbiParseDate(it)
            }
        }

        // The safe cast leaves timezone null whenever the value read is not a string.
        newFeed.timezone = jsonObject.tryGet("timezone") as? String

        newFeed.is_truncated = jsonObject.optBoolean("is_truncated")
        newFeed.num_records = jsonObject.optInt("num_records")
        newFeed.results = jsonObject.optInt("results")

        // A missing feeds array is treated as empty, which still yields an empty list for each
        // field.
        val feedsRaw = jsonObject.optJSONArray("feeds") ?: JSONArray()

        val result = ConvertRawFeedsToData(feedsRaw, channel)

        newFeed.data = result.data.toMutableMap()
        newFeed.firstFeedDate = result.firstFeedDate
        newFeed.lastFeedDate = result.lastFeedDate

    }
    return newFeeds
}
