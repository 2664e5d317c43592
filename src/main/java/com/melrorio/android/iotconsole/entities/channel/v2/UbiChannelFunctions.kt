/*
 * Extension functions on UbiChannel that load virtual fields from raw JSON, build a resized icon
 * URL and merge newer last-value feeds into device fields. Updates enter through combineLatest,
 * which checks the entry date. It then hands off to combineLatestFeeds, which matches feeds to
 * device fields by key, patches previous values and records a snapshot in the shared last-values
 * logger. getFields joins device and virtual fields, and getVisibleFields filters that joined
 * list.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.combineLatestFeed
import com.melrorio.android.iotconsole.entities.channel.field.isVisible
import com.melrorio.android.iotconsole.services.utils.UbiRandomInt

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

fun UbiChannel.updateVirtualFields(virtualFieldsParam: List<UbiChannelField>) {
    virtualFields = virtualFieldsParam
}

/**
 * Keeps only entries whose channel_id equals this channel's id and converts each one with the
 * channel's parsed last values, config, preferences and metadata. It then replaces virtualFields
 * with the result. Entries that throw or convert to null are dropped silently, and the list is
 * replaced even when nothing matched.
 */
fun UbiChannel.updateVirtualFieldsFromJSONRaw(
    channelRaw: JSONObject,
    virtualFieldsRaw: JSONArray
) {
    val fields = JSONArray()
    for (idx in 0 until virtualFieldsRaw.length()) {
        try {
            val field = virtualFieldsRaw.getJSONObject(idx)
            val fieldRecordChannelId = field.optString("channel_id")
            if (fieldRecordChannelId == this.channelId)  // MUST Matching channelId
                fields.put(field)
        } catch (_: Exception) {
        }
    }

    // This local list shadows the property and is only written to the channel through
    // updateVirtualFields at the end.
    val virtualFields = mutableListOf<UbiChannelField>()
    for (idx in 0 until fields.length()) {
        try {
            val fieldRaw = fields.getJSONObject(idx)
            val field = UbiChannel.convertVirtualField(
                fieldRaw,
                UbiChannel.getParsedLastValues(channelRaw),
                UbiChannel.getParsedVConfig(channelRaw),
                UbiChannel.getParsedVPref(channelRaw),
                UbiChannel.getParsedMetadata(channelRaw)
            )
            field?.let { virtualFields.add(it) }
        } catch (_: Exception) {
        }
    }

    this.updateVirtualFields(virtualFields)
}

fun UbiChannel.getIconUrl(
    context: Context,
    size: Int = 80,
    withRandomSeed: Boolean = false
): String? {
    // Returns null when the channel has no icon base (missing, empty or the text "null"). Width
    // and height are both size, so the default requests 80x80. withRandomSeed adds a random value,
    // so each call gives a different URL.
    return this.cIconBase?.takeIf { it.isNotEmpty() && it != "null" }?.let { iconUrl ->
        val randomizeQuery = if (withRandomSeed) "_=${UbiRandomInt()}" else ""
        UbiServer.current(context).makeServiceUrl(
            path = "images/resize?url=$iconUrl&w=$size&h=$size&_=$randomizeQuery"
        )
    }
}

fun UbiChannel.combineLatest(
    latestFeeds: List<UbiChannelLastValue>? = null,
    lastEntryDate: Date? = null
): UbiChannel {
    // A missing date on either side becomes the earliest possible Date. A channel with no date
    // therefore accepts any update, while an update without a date is accepted only when the
    // channel has no date either.
    val currentLastEntryDate = this.lastEntryDate ?: Date(Long.MIN_VALUE)

    val _lastEntryDate = lastEntryDate ?: Date(Long.MIN_VALUE)
    // Equal dates pass: with a current date of 10:00, an incoming 10:00 is merged and an incoming
    // 09:59 returns the channel unchanged.
    if (currentLastEntryDate <= _lastEntryDate) {
        this.lastEntryDate = _lastEntryDate
        // With null feeds only the entry date moves forward.
        return latestFeeds?.let { feeds -> this.combineLatestFeeds(feeds) } ?: this
    }
    return this
}

/**
 * For each device field, the first feed with the same key wins, and the logger's snapshot for that
 * key is the fallback. A field is updated only when the chosen source has both a value and a
 * createdAt; otherwise it is kept as it was.
 */
fun UbiChannel.combineLatestFeeds(latestFeeds: List<UbiChannelLastValue>): UbiChannel {
    this.deviceFields = this.deviceFields.mapNotNull { field ->
        val fieldKey = field.key
        val matchingFeed = latestFeeds.firstOrNull { it.fieldKey == fieldKey }
        val snapshot = UbiChannel.getLastValuesLogger().getSnapshot(this, fieldKey)
        // A received feed takes precedence over the logged snapshot
        val latestFeed = matchingFeed ?: snapshot

        if (latestFeed != null) {
            val value = latestFeed.value;
            val createdAt = latestFeed.createdAt;
            if ( value != null && createdAt != null ) {
                return@mapNotNull field.combineLatestFeed(value = value, createdAt = createdAt)
            }
        }
        field
    }
    // Previous values are patched only after every field is merged, and the snapshot is taken last
    // so the logger records the merged state.
    return UbiChannel.patchLastValuesForPreviousValue(this).takeSnapshot()
}

fun UbiChannel.takeSnapshot(): UbiChannel {
    UbiChannel.getLastValuesLogger().takeSnapshot(this)
    return this
}

/**
 * Device fields come first, then virtual fields, in a new list on each call.
 */
fun UbiChannel.getFields(): List<UbiChannelField> {
    val fields = mutableListOf<UbiChannelField>()

    fields.addAll(this.deviceFields)
    fields.addAll(this.virtualFields)

    return fields
}

fun UbiChannel.getVisibleFields(): List<UbiChannelField> {
    return this.getFields().filter({ field -> field.isVisible })
}
