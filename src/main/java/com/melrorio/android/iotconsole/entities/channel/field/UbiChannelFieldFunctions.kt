/*
 * Extension helpers for UbiChannelField that build a display line, fold a new reading into the
 * field's last value, and send virtual-field saves and deletes to the shared remote service.
 * description and combineLatestFeed use and change only the receiver. The two companion functions
 * hold no state and hand the context, ids and payload straight to UbiRemoteService.singleton.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.channel.createVirtualField
import com.melrorio.android.iotconsole.services.remote.channel.deleteVirtualField
import com.melrorio.android.iotconsole.services.remote.channel.updateVirtualField
import java.util.Date

fun UbiChannelField.description(context: Context): String {
    val description = hasLastValue().let { hasLastValue ->
        val value = formattedLastValue(context)
        val unit = this.unit.description
        // The unit is added only when a last value exists, so a field with no reading shows just
        // "label: value".
        if (hasLastValue) { "$computedLabel: $value $unit" } else "$computedLabel: $value"
    }

    return description
}

/**
 * Changes the receiver in place and returns the same instance. When there is no last value yet,
 * one is created from the field key, the value and the timestamp.
 */
fun UbiChannelField.combineLatestFeed(value: Double, createdAt: Date): UbiChannelField {
    lastValue?.let {
        lastValue = it.combineLatestFeed(value, createdAt)
    } ?: run {
        lastValue = UbiChannelLastValue(key, value, null, createdAt)
    }

    return this
}

fun UbiChannelField.Companion.saveVirtualFieldOfChannel(context: Context, channelId: String, virtualId: String? = null, payload: Map<String, Any?>) {
    // A null or empty virtualId means create under channelId. Otherwise the field is updated by
    // virtualId alone, and channelId is ignored.
    if (virtualId.isNullOrEmpty()) {
        UbiRemoteService.singleton.createVirtualField(context, channelId, payload)
    } else {
        UbiRemoteService.singleton.updateVirtualField(context, virtualId, payload)
    }
}

fun UbiChannelField.Companion.deleteVirtualField(context: Context, virtualId: String) {
    UbiRemoteService.singleton.deleteVirtualField(context, virtualId)
}
