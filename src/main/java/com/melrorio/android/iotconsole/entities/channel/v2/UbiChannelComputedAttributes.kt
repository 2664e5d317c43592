package com.melrorio.android.iotconsole.entities.channel.v2

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.subscript
import com.melrorio.android.iotconsole.entities.base.LatLng
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadata
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import com.melrorio.android.iotconsole.entities.channel.enum_.ComputedState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldUnit
import com.melrorio.android.iotconsole.entities.channel.field.computedIndex
import com.melrorio.android.iotconsole.entities.channel.field.computedRank
import com.melrorio.android.iotconsole.entities.channel.field.rankable
import com.melrorio.android.iotconsole.entities.channel.field.sortingKey
import com.melrorio.android.iotconsole.entities.channel.field.isAvailable
import com.melrorio.android.iotconsole.entities.channel.field.isHumidityUnit
import com.melrorio.android.iotconsole.entities.channel.field.isSwitchStateLike
import com.melrorio.android.iotconsole.entities.channel.field.isTempScaleUnit
import com.melrorio.android.iotconsole.entities.channel.field.isVisible
import com.melrorio.android.iotconsole.entities.device.UbiDevice
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.format
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDAndSlang
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDHHmmss
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.extensions.ubiFormat
import com.melrorio.android.iotconsole.services.auth.UbiAuthService

import java.util.TimeZone

/**
 * Debug description of the channel.
 */
val UbiChannel.description: String
    get() = """
            Channel - $computedLabel:
                id=$channelId,
                name=$name,
                c_icon_base=${cIconBase ?: ""},
                deviceFieldKeys=${deviceFieldKeys.size},
                visibleFields=${availableFields.size}
            """

/**
 * Whether the channel has its own timezone set.
 */
val UbiChannel.hasCustomTimezone: Boolean
    get() = timezone != null && timezone != "null"

/**
 * Whether syncing of sensors has finished, i.e. sensors equal sensorsMapping.
 */
fun UbiChannel.isSensorsSyncFinished(): Boolean {
    // List equality depends on order, so the same sensors in a different order count as not
    // finished.
    return sensors == sensorsMapping
}

/**
 * Detect if DRC is enable for this channel
 * @return Boolean
 */
fun UbiChannel.isDRCEnabled(): Boolean {
    val dictMetadata = metadata.dict ?: return false
    // DRC counts as enabled if any metadata entry enables it. Missing metadata means disabled.
    return dictMetadata.entries.any { it.value.isDRCEnabled }
}

/**
 * Computed sensors
 *
 * description
 * > sensorsMapping while syncing is not finished and it is not empty, otherwise sensors.
 */
val UbiChannel.computedSensors: List<UbiChannelSensor>
    get() = when {
        // While syncing, an empty mapping falls back to sensors, so callers never get an empty
        // list only because a sync is pending.
        isSensorsSyncFinished() -> sensors
        else ->
            if (sensorsMapping.isNotEmpty()) sensorsMapping else sensors
    }

/**
 * Maximum allowed device fields; [Integer.MAX_VALUE] when every limit is -1.
 */
val UbiChannel.computedMaxAllowDeviceFields: Int
    get() {
        val maxAllowChannelFields = allowChannelFields ?: -1

        // FALLBACK: allow_channel_fields from account
        val accountPlan = UbiAuthService.shared().accountPlan.value
        val accountChannelFields = accountPlan?.allow_channel_fields ?: -1

        // FALLBACK: allow_channel_fields from channel plan
        val planChannelFields = plan.planMeta.allow_channel_fields ?: -1
        // Each limit uses -1 for unset, so the largest set limit wins. With channel 5, account
        // unset and plan 8, the result is 8. Only when all three are -1 is there no cap
        // (Integer.MAX_VALUE). A lone 0 gives 0, which leaves no device fields.
        return maxOf(maxOf(maxAllowChannelFields, accountChannelFields), planChannelFields)
            .takeIf { it != -1 }
            ?: Integer.MAX_VALUE
    }

/**
 * Builds a sensors mapping with the mapping field indexes of the two sensors swapped.
 */
fun UbiChannel.makeSensorsMappingOfSwappingComputedSensors(
    sensor1: UbiChannelSensor,
    sensor2: UbiChannelSensor
): List<UbiChannelSensor> {
    // Filtering runs before the indexes change, so matching uses the sensors as passed. The two
    // sensors are changed in place, even if the returned list is discarded. Both are moved to the
    // end of the list.
    val updatedSensors = computedSensors.filterNot { it == sensor1 || it == sensor2 }.toMutableList()
    // Swap mapping field index
    val mappingFieldIndex = sensor1.mappingFieldIndex
    sensor1.mappingFieldIndex = sensor2.mappingFieldIndex
    sensor2.mappingFieldIndex = mappingFieldIndex
    updatedSensors.add(sensor1)
    updatedSensors.add(sensor2)
    return updatedSensors
}

/**
 * Builds a sensors mapping with the sensor assigned to the given field.
 */
fun UbiChannel.makeSensorsMappingOfSettingFieldSensor(
    field: UbiChannelField,
    sensor: UbiChannelSensor
): List<UbiChannelSensor> {
    val updatedSensors = computedSensors.filterNot { it == sensor }
        .toMutableList()
    // This changes the passed sensor in place and moves it to the end of the returned list.
    sensor.mappingFieldIndex = field.computedIndex
    updatedSensors.add(sensor)
    return updatedSensors
}

/**
 * Timezone of the channel.
 *
 * description
 * > [1] the channel's own timezone, if known.
 * > [2] otherwise the account's timezone, if known.
 * > [3] otherwise empty.
 *
 * note
 * > empty when timezones are not loaded.
 */
val UbiChannel.computedTimezone: UbiTimezone
    get() {
        // Without the timezone table, the result is empty even when the channel or account names a
        // timezone.
        val timezones = UbiAuthService.shared().timezones ?: return UbiTimezone.empty

        // channel timezone
        val fieldTimezoneID = timezone
        val fieldTimezone = fieldTimezoneID?.let { timezones.subscript(it) }
        // A channel timezone id missing from the table falls through to the account timezone
        // instead of returning empty.
        if (fieldTimezoneID != null && fieldTimezone != null)
            return fieldTimezone

        // account timezone
        val account = UbiAuthService.shared().currentAccount.value ?: return UbiTimezone.empty
        val accountTimezoneID = account.timezone
        val accountTimezone = accountTimezoneID?.let { timezones.subscript(it) }
        if (accountTimezoneID != null && accountTimezone != null)
            return accountTimezone

        // no timezone
        return UbiTimezone.empty
    }

/**
 * Computed Device Fields
 *
 * description
 * > 1. Select all deviceFields and sort.
 * > 2. take fields by maximum allowed.
 * > 3. add virtualFields.
 * > 4. sort them out.
 */
val UbiChannel.computedFields: List<UbiChannelField>
    get() {
        return try {
            // Only device fields are capped, and virtual fields are added after the cap, so they
            // never count against it. The second sort places virtual fields among the kept device
            // fields by sorting key. Any exception here yields an empty list, which also empties
            // availableFields and visibleFields.
            val maximum = computedMaxAllowDeviceFields
            (deviceFields
                .sortedBy { it.sortingKey }
                .take(maximum) + virtualFields)
                .sortedBy { it.sortingKey }
        } catch (_: Exception) {
            emptyList()
        }
    }

/**
 * Highest rank among the rankable fields.
 *
 * @param fields: Channel Fields
 * @return Rank, [UbiChannelFieldUnit.Rank.Rank_0] if none
 */
fun UbiChannel.computeRankForFields(fields: List<UbiChannelField>): UbiChannelFieldUnit.Rank {
    // Only rankable fields count. With none, the rank is Rank_0.
    return fields
        .filter { it.rankable }
        .maxOfOrNull { it.computedRank } ?: UbiChannelFieldUnit.Rank.Rank_0
}

/**
 * Preferred field of Alexa cards from vpref, if any.
 */
val UbiChannel.computedAlexaPreferredField: UbiChannelField?
    get() {
        val alexa = vpref.alexa ?: return null
        val preferredField = alexa.preferredField ?: return null

        return try {
            // first() throws when no field has the preferred key, and that is turned into null. A
            // stale preferred key therefore acts as unset.
            computedFields.first { it.key == preferredField }
        } catch (_: Exception) {
            null
        }
    }

/**
 * Preferred field of Google Home cards from vpref, if any.
 */
val UbiChannel.computedGoogleHomePreferredField: UbiChannelField?
    get() {
        val googleHome = vpref.googleHome ?: return null
        val preferredField = googleHome.preferredField ?: return null

        return try {
            computedFields.first { it.key == preferredField }
        } catch (_: Exception) {
            null
        }
    }

/**
 * Computed Available Fields
 */
val UbiChannel.availableFields: List<UbiChannelField>
    get() = computedFields.filter { it.isAvailable }

/**
 * Available fields without virtual fields.
 */
val UbiChannel.availableFieldsNoVirtual: List<UbiChannelField>
    get() = availableFields.filter { it.virtual.not() }

/**
 * Available fields usable for Alexa (temperature).
 */
val UbiChannel.availableFieldsForAlexa: List<UbiChannelField>
    get() = availableFields.filter { it.isTempScaleUnit }

/**
 * Available fields usable for Google Home (temperature, humidity, switch state).
 */
val UbiChannel.availableFieldsForGoogleHome: List<UbiChannelField>
    get() = availableFields.filter { it.isTempScaleUnit || it.isHumidityUnit || it.isSwitchStateLike }

/**
 * Computed Visible Fields
 *
 * description
 * > computedFields which are visible.
 */
val UbiChannel.visibleFields: List<UbiChannelField>
    get() = computedFields.filter { it.isVisible }

/** Computed Sensor Availability */
fun UbiChannel.isSensorsAvailable(): Boolean = sensors.isNotEmpty()

/**
 * Computed Device, built from the channel's QR code.
 */
val UbiChannel.computedDevice: UbiDevice
    get() = UbiDevice(qrcode)

/** Compute Device Slot of Channel Field */
fun UbiChannel.computeDeviceSlotOfField(context: Context, field: UbiChannelField): UbiDevice.Slot? {
    return try {
        // Slots are rebuilt from the QR code on every call. No matching slot gives null.
        computedDevice.slots(context).first { it.slotKey == field.key }
    } catch (_: Exception) {
        null
    }
}

/** Compute Sensor of Device Slot */
fun UbiChannel.computeSensorOfDeviceSlot(slot: UbiDevice.Slot): UbiChannelSensor? {
    return try {
        // Sensor indexes are compared as strings against the slot key without its prefix, while
        // fields match on the prefixed slotKey. The first sensor that matches wins. No match
        // throws inside first(), which is caught as null.
        computedSensors.first { it.mappingFieldIndex != null && it.mappingFieldIndex!!.string == slot.slotKeyNoPrefix }
    } catch (_: Exception) {
        null
    }
}

/** Compute Hub Entries Online Count */
fun UbiChannel.computeHubEntriesOnline(channels: List<UbiChannel>): Int {
    val entriesIds = hubEntries.map { it.channelId }
    // This counts matching channels in the given list, not hub entries.
    return channels.filter { it.isOnline && entriesIds.contains(it.channelId) }.size
}

/** Compute Hub Entries Offline Count */
fun UbiChannel.computeHubEntriesOffline(channels: List<UbiChannel>): Int {
    // A hub entry whose channel is absent from the list counts as offline. With 5 entries and 3
    // matching online channels, the result is 2.
    return hubEntries.size - computeHubEntriesOnline(channels)
}

/**
 * Hub band frequency in MHz from metadataD.
 */
val UbiChannel.computedHubBandFrequency: String
    get() {
        // The value is divided by 1,000,000 for MHz, so 915,000,000 gives 915. A missing key or a
        // missing dict gives "N/A".
        val lr_fn = metadataD.dict?.get(UbiChannelMetadataKey.lr_fn)?.double
        return if (lr_fn != null) {
            (lr_fn / 1000000).format(0 to 1) + " MHz"
        } else {
            "N/A"
        }
    }

/** LatLng, if both coordinates are known */
val UbiChannel.computedLatLng: LatLng? get() {
    val latitudeUnwrapped = latitude
    val longitudeUnwrapped = longitude
    return when {
        latitudeUnwrapped == null || longitudeUnwrapped == null -> null
        else -> LatLng(latitudeUnwrapped, longitudeUnwrapped)
    }
}

/**
 * Computed State
 *
 * description
 * > 0. Check if channel is Online.
 * > 1. Offline > Triggering > Online.
 */
val UbiChannel.computedState: ComputedState
    get() = when {
        // Offline takes priority, so an offline channel with triggering rules still reports
        // Offline.
        !isOnline -> ComputedState.Offline
        hasTriggeringRules -> ComputedState.Triggering
        else -> ComputedState.Online
    }

/** Display label: the name, or "#<channelId>" when the name is empty. */
val UbiChannel.computedLabel: String
    get() = when {
        // Only an empty name falls back. A name made only of spaces is shown as it is.
        name.isEmpty() -> "#$channelId"
        else -> name
    }

/** serial, or N/A */
val UbiChannel.formattedSerial: String
    get() = serial ?: "N/A"

/** MAC address from status, falling back to mac_addr, otherwise N/A */
val UbiChannel.formattedMACAddress: String
    get() {
        val macStatus = status?.mac
        val mac = macAddress

        // The literal "undefined" counts as missing for both sources. The status MAC takes
        // priority over macAddress.
        return when(macStatus) {
            null, "undefined" -> when (mac) {
                null, "undefined" -> "N/A"
                else -> mac
            }
            else -> macStatus
        }
    }

/** activatedAt
 * 1. with activatedAt, the formatted activation text.
 * 2. without activatedAt, the N/A text.
 */
fun UbiChannel.formattedActivatedState(context: Context): String = when {
    activatedAt != null -> context.getString(R.string.Channel_ActivatedAt_Formatted, activatedAt!!.formattedYYYYMMDDAndSlang(context))
    else -> context.getString(R.string.Channel_ActivatedAt_NA)
}

/** activatedAt formatted, or N/A. */
val UbiChannel.formattedActivatedDate: String
    get() = activatedAt?.formattedYYYYMMDDHHmmss ?: "N/A"

/**
 * Last entry date in the channel's timezone.
 */
val UbiChannel.formattedLastEntryDate: String
    get() = formatLastEntryDate()

/**
 * Last entry date in the given timezone, or in the computed timezone of the channel.
 */
fun UbiChannel.formatLastEntryDate(timezone: TimeZone? = null): String {
    // A missing last entry gives "N/A" before any timezone is resolved.
    val lastEntryDate = lastEntryDate ?: return "N/A"

    return when {
        // An explicit timezone overrides the channel's. Without one, an empty computed timezone is
        // passed through as it is.
        timezone != null -> lastEntryDate.ubiFormat(false, timezone)
        else -> lastEntryDate.ubiFormat(false, computedTimezone.toTimeZone())
    }
}

/** Location */
val UbiChannel.formattedLocation: String
    get() {
        val formattedLatitude = latitude?.format(0 to 2)
        val formattedLongitude = longitude?.format(0 to 2)

        return when {
            formattedLatitude != null && formattedLongitude != null ->
                "$formattedLatitude°N, $formattedLongitude°E"
            else -> "N/A"
        }
    }

/** computed storage usage percentage */
val UbiChannel.computedStorageUsagePercentage: Double
    get() {
        val usage = usage ?: 0.0
        val size = sizeStorage ?: 0.0
        // The result is a ratio, not a percent: 512 of 1024 gives 0.5, and it can exceed 1. A
        // missing or zero size returns 0.0 instead of dividing by zero.
        if (size == 0.0) return 0.0
        return usage / size
    }

/** storage usage */
val UbiChannel.formattedStorageUsage: String
    get() {
        val usage = usage?.toDouble() ?: 0.0
        val size = sizeStorage?.toDouble() ?: 0.0

        // The value is divided by 1024 twice for MB, so 1,572,864 gives 1.5.
        val formattedUsage = (usage / 1024 / 1024).format(0 to 1)
        val formattedSize = (size / 1024 / 1024).format(".0")

        return "$formattedUsage / $formattedSize MB"
    }

/** check if storage size is exceeded. */
fun UbiChannel.isStorageUsageExcceeded(): Boolean {
    val usage = usage
    val size = sizeStorage
    return when {
        // If either value is missing, storage is never reported as exceeded. Usage equal to the
        // size counts as exceeded.
        usage == null || size == null -> false
        else -> usage >= size
    }
}

/** computed traffic usage percentage */
val UbiChannel.computedTrafficUsagePercentage: Double
    get() {
        val trafficOut = trafficOut ?: 0.0
        val sizeOut = sizeOut ?: 0.0
        // The result is a ratio like the storage one. A missing or zero limit gives 0.0 instead of
        // dividing by zero.
        if (sizeOut == 0.0) return 0.0
        return trafficOut / sizeOut
    }

/** traffic usage */
val UbiChannel.formattedTrafficUsage: String
    get() {
        val trafficOut = trafficOut?.toDouble() ?: 0.0
        val sizeOut = sizeOut?.toDouble() ?: 0.0

        val formattedTrafficOut = (trafficOut / 1024 / 1024).format(0 to 1)
        val formattedSizeOut = (sizeOut / 1024 / 1024).format(".0")

        return "$formattedTrafficOut / $formattedSizeOut MB"
    }

/** computed qrcode */
val UbiChannel.qrcode: UbiQRCode
    get() = fullSerial?.let { serial ->
        UbiQRCode("$serial ${productId ?: ""}")
    } ?: UbiQRCode.empty

/** computed supported commands */
fun UbiChannel.supportedCommands(context: Context): List<UbiActionCommand> {
    return qrcode.productId(context).supportedCommands
}

/**
 * Whether the channel supports MQTT.
 *
 * description
 * > the product profile has the MQTT feature.
 */
fun UbiChannel.isSupportMQTT(context: Context): Boolean {
    return hasFeature(context, UbiProductProfile.Feature.ExMqtt)
}

/**
 * Alexa
 *
 * description
 * > depends on the current server.
 */
fun UbiChannel.isSupportAlexa(context: Context): Boolean {
    return UbiServer.current(context).isSupportAlexa
}

/**
 * GoogleHome
 *
 * description
 * > depends on the current server.
 */
fun UbiChannel.isSupportGoogleHome(context: Context): Boolean {
    return UbiServer.current(context).isSupportGoogleHome
}

/**
 * USBPowerSupply
 *
 * description
 * > EX_USB feature of the product profile.
 */
fun UbiChannel.isSupportUSBPowerSupply(context: Context): Boolean {
    return hasFeature(context, UbiProductProfile.Feature.ExUsb)
}

/**
 * Whether the product profile of the channel has the feature.
 */
fun UbiChannel.hasFeature(context: Context, feature: UbiProductProfile.Feature): Boolean {
    // An unknown product profile means no features, so every feature check is false.
    return productProfile(context)?.hasFeature(feature) ?: false
}

/**
 * Features of the product profile of the channel.
 */
fun UbiChannel.features(context: Context): List<UbiProductProfile.Feature> {
    return productProfile(context)?.features ?: listOf()
}

/**
 * matched product_table ProductProfile by QRCode
 */
fun UbiChannel.productProfile(context: Context): UbiProductProfile? {
    return UbiAuthService.shared().productTable?.productProfiles?.get(qrcode.productId(context))
}

/**
 * Computed Free Virtual Field Keys
 *
 * description
 * > Virtual field key : vfield1，vfield2，...
 */
fun UbiChannel.getFreeVirtualFieldKeys(): List<String> {
    // The pool is fixed at vfield1 to vfield10, so at most ten virtual fields can get keys. Keys
    // outside the pool are ignored. If vfield2 is taken, the result is vfield1, then vfield3
    // through vfield10, in order.
    val keys = (1..10).map { "vfield${it}" }.toMutableList()
    virtualFields.forEach { keys.removeAll { key -> key == it.key } }
    return keys
}

/** channel as hub entry, if any */
fun UbiChannel.getAsHubEntry(): UbiHubEntry? {
    // Any failure to build the entry means the channel is treated as not being a hub entry.
    return try { UbiHubEntry.fromChannel(this) } catch (e: Exception) { null }
}

/** free fields exisit ? */
val UbiChannel.hasFreeVirtualFieldKeys: Boolean get() = getFreeVirtualFieldKeys().isNotEmpty()

/** condition set exisit ? */
val UbiChannel.hasTriggeringRules: Boolean get() = triggeringRules.isNotEmpty()

/** neither shared nor DRC enabled */
val UbiChannel.interactable: Boolean get() = sharedAccessMark.not() && isDRCEnabled().not()

/**
 * Whether the product belongs to the "GW1" family.
 */
fun UbiChannel.isGateway(context: Context): Boolean = qrcode.productId(context).isBelongsTo(listOf(UbiFamily.GW1))

/** channel 'SP1'，shortcuts for Siri */
fun UbiChannel.isSupportSiriShortcut(context: Context) = qrcode.productId(context).isBelongsTo(listOf(UbiFamily.SP1))

/**
 * Gateways support hub channels.
 */
fun UbiChannel.isSupportHubChannels(context: Context): Boolean = isGateway(context)

/**
 * Not supported by gateways.
 */
fun UbiChannel.isSupportSharing(context: Context) = isGateway(context).not()

/**
 * Not supported by gateways.
 */
fun UbiChannel.isSupportCutsomViewOptions(context: Context) = isGateway(context).not()

/**
 * Supported by SP1, NR1 and NR2.
 */
fun UbiChannel.isSupportSchedulers(context: Context) = qrcode.productId(context).isBelongsTo(listOf(
    UbiFamily.SP1,
    UbiFamily.NR1,
    UbiFamily.NR2))

/** nr1,nr2 */
fun UbiChannel.isSupportBatchControl(context: Context) = qrcode.productId(context).isBelongsTo(listOf(
    UbiFamily.NR1,
    UbiFamily.NR2))

/** Whether a channel map-track module supports the QR code of this channel. */
fun UbiChannel.isSupportMapTrack(context: Context): Boolean {
    // If no channel modules are loaded, map track is unsupported.
    val extendedChannelModules = UbiAuthService.shared().extendedModules.get(UbiExtendedModulePathKey.Channel.rawValue) ?: listOf()
    return extendedChannelModules.any { it.isMapTrackModule && it.isSupportQRCode(context, qrcode) }
}

/** port count = 1 */
fun UbiChannel.isSinglePort(context: Context) = UbiActionCommandPort.AllOf(qrcode.productId(context)).size == 1

/**
 * product table constraints. constrainedFeatures
 */
fun UbiChannel.computeInvolvedConstrainedFeatures(context: Context): List<UbiProductProfile.Feature> {
    val constraints = productProfile(context)?.constraints ?: listOf()
    return metadata.constrainedFeatures(constraints)
}

/**
 * product table constraints. groupConstrainedFeatures
 */
fun UbiChannel.computeGroupConstrainedFeatures(context: Context): List<List<UbiProductProfile.Feature>> {
    val constraints = productProfile(context)?.constraints ?: listOf()
    return metadata.groupConstrainedFeatures(constraints)
}

/**
 * Metadata constrained by the product table constraints, with the fixed feature.
 */
fun UbiChannel.computeConstrainedMetadata(context: Context, featureFixed: UbiProductProfile.Feature): UbiChannelMetadata {
    val constraints = productProfile(context)?.constraints ?: listOf()
    return metadata.constrain(constraints, featureFixed)
}

/** check feature flags to be platform design only */
fun UbiChannel.isFeaturePlatformOnly(context: Context, feature: UbiProductProfile.Feature): Boolean {
    val constraints = productProfile(context)?.constraints ?: listOf()
    return metadata.isPlatformOnly(constraints, feature)
}

/** computed battery usage */
val UbiChannel.computedBatteryUsagePercentage: Double get() = 0.0

/** computed hub capacity */
val UbiChannel.computedHubCapacity: Int get() = 100
