/*
 * Merges an MQTT message into a channel only when its channelId matches. A null or mismatched
 * message returns the channel unchanged. Feeds become last values and go through combineLatest
 * with the message's creation time. A status string that parses to a JSON object then replaces the
 * status in a copy.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

import com.melrorio.android.iotconsole.entities.channel.UbiChannelStatus
import com.melrorio.android.iotconsole.extensions.string.asJSONObject
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTMessage

fun UbiChannel.combineMQTTMessage(message: UbiMQTTMessage?): UbiChannel {
    return message?.takeIf { msg -> msg.channelId == this.channelId }?.let { sourceMessage ->
        val latestFeeds = sourceMessage.feeds.map { feed -> feed.asLastValue }
        val channel: UbiChannel =
            this.combineLatest(latestFeeds = latestFeeds, lastEntryDate = sourceMessage.createdAt)
        val statusObject =
            sourceMessage.status
                ?.asJSONObject()
        statusObject?.let { s -> channel.copy(status = UbiChannelStatus.FromJSONObject(s)) } ?: channel
    } ?: this
}
