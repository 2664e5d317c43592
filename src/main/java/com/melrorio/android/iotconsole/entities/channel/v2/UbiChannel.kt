/*
 * Holds one channel's full state as a Kotlin data class whose generated equals, copy and toString
 * cover every constructor property. Its hashCode is overridden to cover only a chosen subset, so
 * hash-based collections and change checks see only those values.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadata
import com.melrorio.android.iotconsole.entities.channel.UbiChannelPlan
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import com.melrorio.android.iotconsole.entities.channel.UbiChannelStatus
import com.melrorio.android.iotconsole.entities.channel.UbiChannelTriggeringRule
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVConfig
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry
import java.util.Date

/**
 * Generated equals compares all constructor properties, including the var ones. Two channels
 * differing only in deviceFields, virtualFields or sharedAccessMark are unequal but hash alike,
 * which the hashCode contract allows.
 */
data class UbiChannel(
    var deviceFields: List<UbiChannelField>,
    var virtualFields: List<UbiChannelField>,
    val channelId: String,
    val name: String,
    val cIconBase: String?,
    val deviceFieldKeys: List<String>,
    val vconfig: UbiChannelVConfig,
    val vpref: UbiChannelVPref,
    val metadata: UbiChannelMetadata,
    val metadataD: UbiChannelMetadata,
    val triggeringRules: List<UbiChannelTriggeringRule>,
    val activatedAt: Date?,
    val attachedAt: Date?,
    var lastEntryDate: Date?,
    val isOnline: Boolean,
    val firmware: String?,
    val timezone: String?,
    val serial: String?,
    val fullSerial: String?,
    val productId: String?,
    val macAddress: String?,
    val latitude: Double?,
    val longitude: Double?,
    val status: UbiChannelStatus?,
    val plan: UbiChannelPlan,
    val sizeStorage: Double?,
    val usage: Double?,
    val sizeOut: Double?,
    val trafficOut: Double?,
    val trafficIn: Double?,

    val sensors: List<UbiChannelSensor>,
    val sensorsMapping: List<UbiChannelSensor>,
    val hubEntries: List<UbiHubEntry>,

    val allowChannelFields: Int?,
    val updatedAt: Date?,
    val createdAt: Date?,

    var sharedAccessMark: Boolean = false
) {

    // Hashes only the attributes that affect how the channel is displayed, plus its computed fields.
    override fun hashCode(): Int {
        // List.hashCode folds the elements in order as 31 times the running hash plus each
        // element's hash, with null counting as 0. lastEntryDate is a var, so reassigning it
        // changes the hash of a channel already stored in a set or map.
        return listOf(
            channelId,
            name,
            isOnline,
            updatedAt,
            lastEntryDate,
            cIconBase,
            vpref,
            vconfig,
            longitude,
            latitude,
            triggeringRules,
            computedFields,
            hubEntries
        ).hashCode()
    }

    /**
     * The companion has no members here, but declaring it lets companion extension functions be
     * called as UbiChannel.name().
     */
    companion object
}
