/*
 * Turns MQTT JSON payloads into immutable snapshots of one channel. fromAccount unwraps an account
 * envelope, parses the channel JSON embedded as a string, converts its timestamp and delegates to
 * fromChannel. fromChannel reads status fields, preferring values in updates over the channel
 * JSON, and takes sensors from the first array element. It then merges the channel's feed entries
 * with entries synthesized from last_values into one Feed per field key, keeping the newest. Feed
 * exposes an identity string and a UbiChannelLastValue view, and getDescription renders the fields
 * for logging.
 */
package com.melrorio.android.iotconsole.services.mqtt

import com.melrorio.android.iotconsole.entities.base.stringify
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import com.melrorio.android.iotconsole.extensions.string.isFieldKey
import com.melrorio.android.iotconsole.extensions.string.isVirtualFieldKey
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

data class UbiMQTTMessage(
    val channelId: String,
    val feeds: List<Feed>,
    val status: String?,
    val status_date: Date?,
    val ssidBase64: String?,
    val sensors: List<UbiChannelSensor>,
    val createdAt: Date
) {

    companion object {

        /**
         * Parses an account-level payload whose "data" field holds the channel JSON as a string,
         * together with "channel_id" and a "created_at" timestamp in seconds.
         */
        fun fromAccount(raw: JSONObject): UbiMQTTMessage? {
            // optString returns an empty string for absent keys, so the emptiness checks below
            // also reject missing fields.
            val data = raw.optString("data")
            val channelId = raw.optString("channel_id")
            val hasCreatedAt = raw.has("created_at")

            // All three fields are required, and any exception while parsing the embedded data is
            // swallowed, so a malformed envelope yields null rather than throwing.
            if (data.isNotEmpty() && channelId.isNotEmpty() && hasCreatedAt) {
                try {
                    val dataJo = JSONObject(data)
                    // The value is seconds; converting to Long before multiplying avoids Int
                    // overflow, since 2,000,000,000 × 1000 exceeds the Int range.
                    val createdAt = Date(raw.optInt("created_at").toLong() * 1000)
                    val updates = try {
                        // A missing or non-object "updates" becomes an empty object, so
                        // fromChannel falls back entirely to the channel JSON.
                        raw.optJSONObject("updates") ?: JSONObject()
                    } catch (_: Exception) {
                        JSONObject()
                    }

                    return fromChannel(
                        dataJo,
                        updates,
                        channelId,
                        createdAt
                    )
                } catch (_: Exception) {
                }
            }

            return null
        }

        /**
         * Builds a message from channel JSON, merging its "feeds" with the "last_values"
         * found in [updates] and keeping the newest value per field key.
         */
        fun fromChannel(
            raw: JSONObject,
            updates: JSONObject = JSONObject(),
            channelId: String,
            createdAt: Date
        ): UbiMQTTMessage {
            ///
            /// status
            ///
            val status = updates.optString("status", raw.optString("status"))

            ///
            /// status_date
            ///
            val status_date: Date? = try {
                // The updates value wins when present; otherwise the channel's own status_date is
                // used, and an unparseable date becomes null.
                UbiParseDate(updates.optString("status_date", raw.optString("status_date")))
            } catch (_: Exception) {
                null
            }

            ///
            /// ssid_base64
            ///
            val ssidBase64: String? = try {
                // optString yields an empty string rather than null when the key is absent, so
                // this is null only if an exception occurs.
                raw.optString("ssid_base64")
            } catch (_: Exception) {
                null
            }

            ///
            /// sensors
            ///
            val sensors = UbiChannelSensor.fromJSONObject(
                raw.optJSONArray("sensors")?.run {
                    // Only the first sensors element is used; a missing array or element passes an
                    // empty object instead.
                    this.optJSONObject(0)
                } ?: JSONObject()
            )

            ///
            /// feeds calculation
            ///
            val lastValueFeeds = updates.optJSONObject("last_values")?.let { lastValues ->
                lastValues.keys().asSequence().mapNotNull { feedKey ->
                    if (feedKey.isFieldKey() || feedKey.isVirtualFieldKey()) {
                        // NaN is the default for absent or non-numeric values, so together with
                        // the infinity check only finite numbers produce a synthetic entry.
                        val fieldValue = lastValues.optDouble(feedKey, Double.NaN)
                        if (!fieldValue.isInfinite() && !fieldValue.isNaN()) {
                            // Every merged entry needs a timestamp, so without last_entry_date no
                            // last_values entry is kept.
                            val hasLastEntryAt = updates.has("last_entry_date")
                            if (hasLastEntryAt) {
                                try {
                                    // The result has the same shape as a feeds entry (one field
                                    // key plus created_at), so the merge loop treats both sources
                                    // alike; all entries share one last_entry_date.
                                    JSONObject(
                                        buildMap {
                                            put(
                                                feedKey,
                                                lastValues.optDouble(feedKey)
                                            )
                                            put(
                                                "created_at",
                                                UbiParseDate(updates.optString("last_entry_date")).run {
                                                    this.time
                                                }
                                            )
                                        }
                                    )
                                } catch (_: Exception) {
                                    null
                                }
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }.toList()
            } ?: listOf()

            // Null array elements become empty objects, which the merge later skips because they
            // lack created_at.
            val feedsRaw =
                raw.optJSONArray("feeds")
                    ?.let { feeds ->
                        (0..<feeds.length()).map { index ->
                            feeds.optJSONObject(index) ?: JSONObject()
                        }.toList()
                    }
                    ?: listOf()


            // Channel feeds come before last values, and replacement needs a strictly newer date,
            // so on equal timestamps the channel feed entry is kept.
            val feeds = feedsRaw.plus(lastValueFeeds)
                .takeIf { it.isNotEmpty() }
                ?.let { items ->
                    val feeds = mutableMapOf<String, Feed>()

                    items.forEach { item ->
                        val hasCreatedAt = item.has("created_at")
                        if (hasCreatedAt) {
                            // Entries without created_at are skipped entirely; each remaining key
                            // in the entry shares this date.
                            val feedCreatedAt = UbiParseDate(item.optString("created_at"))

                            val keys = item.keys()

                            while (keys.hasNext()) {
                                val feedKey = keys.next()

                                if (feedKey.isFieldKey() || feedKey.isVirtualFieldKey()) {
                                    try {
                                        // optDouble yields NaN for a non-numeric value, and such a
                                        // value is stored as is.
                                        val fieldValue = item.optDouble(feedKey)
                                        val feed = Feed(
                                            channelId,
                                            feedKey,
                                            fieldValue,
                                            feedCreatedAt,
                                        )

                                        // Example: field1 at time 10, then at time 20, then at
                                        // time 15 leaves the value from time 20, since only a
                                        // strictly later date replaces the stored feed.
                                        feeds[feedKey]
                                            ?.let { exists ->

                                                if (exists.createdAt < feed.createdAt) {
                                                    feeds[feedKey] = feed
                                                }
                                            }
                                            ?: run {
                                                feeds[feedKey] = feed
                                            }
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                        }
                    }

                    // mutableMapOf keeps insertion order and replacing a value does not move its
                    // key, so feeds are listed in the order each key first appeared.
                    return@let feeds.values.toList()
                }
                ?: listOf()

            return UbiMQTTMessage(
                channelId,
                feeds,
                status,
                status_date,
                ssidBase64,
                sensors,
                createdAt
            )
        }
    }

    data class Feed(
        val channelId: String,
        val fieldKey: String,
        val fieldValue: Double,
        val createdAt: Date
    ) {
        /**
         * Joins channel, key and epoch milliseconds, so feeds differing in any of the three get
         * distinct ids.
         */
        val id: String
            get() = "$channelId,$fieldKey,${createdAt.time}"

        /**
         * The third constructor argument is always null here.
         */
        val asLastValue: UbiChannelLastValue
            get() = UbiChannelLastValue(
                fieldKey,
                fieldValue,
                null,
                createdAt
            )
    }

    /**
     * JSONObject.put throws JSONException for NaN or infinite doubles, so a feed holding such a
     * value makes this method throw.
     */
    @Throws(JSONException::class)
    fun getDescription(): String {

        // A later feed with the same field key overwrites an earlier one in the object.
        val fields = feeds.fold(JSONObject()) { jo, feed ->
            jo.put(feed.fieldKey, feed.fieldValue)
            jo
        }

        val description = fields.stringify()

        return "MQTTMessage[channel:$channelId]: $description"
    }

}
