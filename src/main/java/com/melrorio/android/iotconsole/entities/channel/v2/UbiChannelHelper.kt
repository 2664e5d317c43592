/*
 * Builds UbiChannel values from the server's channel JSON, and also re-annotates last values and
 * sorts channel lists. fromJSONObject reads each scalar column into a lazy local, then hands the
 * raw object to the getParsed helpers for triggering rules, field keys, last values, vconfig and
 * vpref. It combines those parsed parts in convertDeviceFieldsOfChannel to build the device
 * fields. The UbiChannel constructor call reads every lazy local, so all parsing happens before
 * the function returns. patchLastValuesForPreviousValue runs on a channel that is already built
 * and changes it in place, using the last-values logger's snapshots.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadata
import com.melrorio.android.iotconsole.entities.channel.UbiChannelPlan
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import com.melrorio.android.iotconsole.entities.channel.UbiChannelStatus
import com.melrorio.android.iotconsole.entities.channel.UbiChannelTriggeringRule
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVConfig
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.fromString
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldSourceFunction
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldUnit
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every field apart from channel_id has a fallback value. A channel_id that is present but not a
 * String raises UbiError.MalformedJSONData. If the key is missing, org.json's get throws
 * JSONException instead.
 */
fun UbiChannel.Companion.fromJSONObject(raw: JSONObject): UbiChannel {
    val channelId = raw["channel_id"] as? String ?: throw UbiError.MalformedJSONData("channel_id error")
    val channelName = raw.optString("name") ?: ""
    val icon = raw.optString("c_icon_base") ?: ""
    // A date that fails to parse becomes null here. attachedAt, lastEntryDate and updatedAt below
    // have no try/catch, so their parse errors escape fromJSONObject.
    val activatedAt by lazy {
        try {
            val optString = raw.optString("activated_at")
            UbiParseDate(optString)
        } catch (e: Exception) {
            null
        }
    }
    val attachedAt by lazy {
        (raw.tryGet("attached_at") as String?)?.let { UbiParseDate(it) }
    }
    val lastEntryDate by lazy {
        (raw.tryGet("last_entry_date") as String?)?.let { UbiParseDate(it) }
    }
    val updatedAt by lazy {
        (raw.tryGet("updated_at") as String?)?.let { UbiParseDate(it) }
    }
    // Only createdAt and activatedAt swallow lookup and parse exceptions. For both of them,
    // failing input gives null.
    val createdAt by lazy {
        try {
            (raw.tryGet("created_at") as String?)?.let { UbiParseDate(it) }
        } catch (e: Exception) {
            null
        }
    }
    // optString turns a numeric 1 into "1", so both 1 and "1" count as online. A missing key or
    // any other value gives false.
    val isOnline by lazy {
        raw.optString("net", "") == "1"
    }
    // optString returns "" for a missing key and "null" for a JSON null, so both of those become
    // null.
    val firmware by lazy {
        val optString = raw.optString("firmware", "")
        if (optString == "" || optString == "null") null else raw.optString("firmware")
    }
    val timezone by lazy {
        val optString = raw.optString("timezone", "")
        if (optString == "" || optString == "null") null else raw.optString("timezone")
    }
    // A present value that is not a String, such as a number, gives null rather than its text.
    val serialOfDevice by lazy {
        raw["serial"] as? String
    }
    val fullSerialOfDevice by lazy {
        raw.optString("full_serial")
    }
    val productId by lazy {
        raw["product_id"] as? String
    }
    // A missing key defaults to "null" and so becomes null, but an empty string is kept as "".
    val macAddress by lazy {
        val s = raw.optString("mac_address", "null")
        if (s == "null") null else raw.optString("mac_address")
    }
    // optDouble yields NaN when a present value is not numeric. Storage size and capacity pass
    // that NaN through, while latitude and longitude below turn it into null.
    val storageSize by lazy {
        if (raw.has("usage")) raw.optDouble("usage") else null
    }
    val storageCapacity by lazy {
        if (raw.has("size_storage")) raw.optDouble("size_storage") else null
    }
    // Traffic and outgoing size default to 0.0 when absent, unlike the storage figures, which
    // default to null.
    val usageOutcoming by lazy {
        if (raw.has("size_out")) raw.optDouble("size_out") else 0.00
    }
    val bandIn by lazy {
        if (raw.has("traffic_in")) raw.optDouble("traffic_in") else 0.00
    }
    val bandOut by lazy {
        if (raw.has("traffic_out")) raw.optDouble("traffic_out") else 0.00
    }
    // A present but non-numeric coordinate, for example "abc", gives NaN from optDouble and
    // therefore null.
    val latitude by lazy {
        if (raw.has("latitude") && !raw.optDouble("latitude").isNaN()) raw.optDouble("latitude") else null
    }
    val longitude by lazy {
        if (raw.has("longitude") && !raw.optDouble("longitude").isNaN()) raw.optDouble("longitude") else null
    }
    // -1 means the key is absent. A present value that is not numeric gives 0 from optInt.
    val availableNumOfFields by lazy {
        if (raw.has("allow_channel_fields")) raw.optInt("allow_channel_fields") else -1
    }
    // optString gives JSON text whether status is a nested object or a string holding JSON, and
    // that text is reparsed. Anything unparseable falls back to Empty.
    val channelStatus by lazy {
        val jsonString = raw.optString("status", "")
        val string = if (jsonString == "" || jsonString == "null") null else raw.optString("status")
        if (string == null) UbiChannelStatus.Empty else try {
            UbiChannelStatus.FromJSONObject(JSONObject(string))
        } catch (e: Exception) {
            UbiChannelStatus.Empty
        }
    }
    // A plan exists only when plan_code is non-empty. The start and end dates are optional, and
    // their parse errors are not caught.
    val channelPlan by lazy {
        val optString = raw.optString("plan_code", "")
        val planCode = if (optString == "" || optString == "null") null else raw.optString("plan_code")
        if (planCode != null) {
            val planStart by lazy {
                 if (raw.has("plan_start") && raw.optString("plan_start") != "null") {
                     UbiParseDate(raw.optString("plan_start"))
                 } else {
                     null
                 }
            }
            val planEnd by lazy {
                if (raw.has("plan_end") && raw.optString("plan_end") != "null") {
                    UbiParseDate(raw.optString("plan_end"))
                } else {
                    null
                }
            }
            UbiChannelPlan(planCode = planCode, planStart = planStart, planEnd = planEnd)
        } else {
            UbiChannelPlan.Empty
        }
    }
    val triggeringRules by lazy {
        getParsedTriggerringRules(raw)
    }
    val deviceFieldKeys by lazy {
        getParsedDeviceFieldKeys(raw)
    }
    val lastValues by lazy {
        getParsedLastValues(raw)
    }
    val vconfig by lazy {
        getParsedVConfig(raw)
    }
    val vpref by lazy {
        getParsedVPref(raw)
    }
    // Only a String value is parsed. A nested JSON object under metadata also yields Empty.
    val metadata by lazy {
        if (raw.has("metadata")) {
            (raw["metadata"] as? String)?.let { UbiChannelMetadata.fromString(it) } ?: UbiChannelMetadata.Empty
        } else {
            UbiChannelMetadata.Empty
        }
    }
    val metadata_d by lazy {
        if (raw.has("metadata_d")) {
            (raw["metadata_d"] as? String)?.let { UbiChannelMetadata.fromString(it) } ?: UbiChannelMetadata.Empty
        } else {
            UbiChannelMetadata.Empty
        }
    }
    // This is the first lazy value the constructor reads. It forces the field keys, last values,
    // vconfig, vpref and metadata, each parsed once and reused for the UbiChannel arguments that
    // follow.
    val deviceFields by lazy {
        convertDeviceFieldsOfChannel(raw,
            parsedDeviceFieldKeys = deviceFieldKeys,
            parsedLastValues = lastValues,
            parsedVConfig = vconfig,
            parsedVPref = vpref,
            parsedMetadata = metadata,
        )
    }
    // Values under "sensors" go to the sensors argument. The local named sensors below holds
    // "sensors_mapping" and is passed as sensorsMapping.
    val ubiDeviceSensors by lazy {
        if (raw.has("sensors")) {
            (raw["sensors"] as? String)?.let {
                UbiChannelSensor.fromString(it)
            } ?: emptyList()
        } else {
            emptyList()
        }
    }
    val sensors by lazy {
        if (raw.has("sensors_mapping")) {
            (raw["sensors_mapping"] as? String)?.let {
                UbiChannelSensor.fromString(it)
            } ?: emptyList()
        } else {
            emptyList()
        }
    }
    // hub_entries is read as an object whose values are hub objects. Its keys are ignored and
    // entries are appended in the order keys() returns them.
    val hubEntries by lazy {
        mutableListOf<UbiHubEntry>().apply {
            try {
                // getString throws on a missing key. The catch below turns that into an empty
                // list.
                val rawHubEntries = raw.getString("hub_entries")
                if (rawHubEntries != "null") {
                    val rawJSONObject = JSONObject(rawHubEntries)
                    val keys = rawJSONObject.keys()
                    keys.forEach {
                        // A value that is not a JSONObject throws here and stops the loop. Entries
                        // added before it stay in the list.
                        val oneRawHub = rawJSONObject[it] as JSONObject
                        this.add(UbiHubEntry.fromJSONObject(oneRawHub))
                    }
                }
            } catch (e: Exception) {

            }
        }
    }
    // virtualFields always starts empty here, because convertVirtualField is not called by this
    // function.
    return UbiChannel(
        channelId = channelId,
        name = channelName,
        cIconBase = icon,
        deviceFields = deviceFields,
        virtualFields = emptyList(),

        deviceFieldKeys = deviceFieldKeys,
        vconfig = vconfig,
        vpref = vpref,
        metadata = metadata,
        metadataD = metadata_d,
        triggeringRules = triggeringRules,

        activatedAt = activatedAt,
        attachedAt = attachedAt,
        lastEntryDate = lastEntryDate,
        isOnline = isOnline,
        firmware = firmware,
        timezone = timezone,
        serial = serialOfDevice,
        fullSerial = fullSerialOfDevice,
        productId = productId,
        macAddress = macAddress,
        latitude = latitude,
        longitude = longitude,
        status = channelStatus,
        plan = channelPlan,
        sizeStorage = storageCapacity,
        usage = storageSize,

        sizeOut = usageOutcoming,
        trafficOut = bandOut,
        trafficIn = bandIn,
        sensors = ubiDeviceSensors,
        sensorsMapping = sensors,
        hubEntries = hubEntries,
        allowChannelFields = availableNumOfFields,
        updatedAt = updatedAt,
        createdAt = createdAt,
    )
}

typealias DeviceFieldKeys = List<String>
typealias LastValues = Map<String, UbiChannelLastValue>

@Throws(JSONException::class)
fun UbiChannel.Companion.getParsedTriggerringRules(raw: JSONObject): List<UbiChannelTriggeringRule> {
    // Only a JSON array is accepted. Any other value, or no key at all, gives an empty mutable
    // list.
    return if (raw.has("triggering_rules")) {
        (raw["triggering_rules"] as? JSONArray)?.let {
            UbiChannelTriggeringRule.FromRawArray(it)
        } ?: mutableListOf()
    } else {
        mutableListOf()
    }
}

// Keys of the form "field<number>", ordered by their number
fun UbiChannel.Companion.getParsedDeviceFieldKeys(raw: JSONObject): DeviceFieldKeys {
    val fields = mutableListOf<String>()
    raw.keys().forEach {
        if (it.startsWith("field")) {
            // all() is true for an empty suffix, so a bare "field" key is kept. For example, keys
            // field10, field2, field and fieldA give [field, field2, field10].
            if (it.substringAfter("field").all { c ->
                    c.isDigit()
                }) {
                fields.add(it)
            }
        }
    }
    // The sort is numeric, so field2 comes before field10. A suffix that toIntOrNull can't read,
    // such as a bare "field" or a number too large for Int, sorts first as -1.
    return fields.sortedBy { it.substringAfter("field").toIntOrNull() ?: -1 }
}

/**
 * Returns a map from field key to its last value. Input that is missing, empty, "null" or
 * malformed gives an empty map.
 */
fun UbiChannel.Companion.getParsedLastValues(raw: JSONObject): LastValues {
    return mutableMapOf<String, UbiChannelLastValue>().apply {
        try {
            // A JSON null or a missing key is treated as no last values. A nested object comes
            // back as its JSON text and is reparsed below.
            val rawLastValues = (if (raw.optString("last_values", "") == "" || raw.optString("last_values", "") == "null") null else raw.optString("last_values"))
            if (rawLastValues != null) {
                val rawLastValuesJSONObject = JSONObject(rawLastValues)
                val keys = rawLastValuesJSONObject.keys()
                keys.forEach {
                    // Each entry is guarded on its own, so one entry that is not an object, or
                    // that from() rejects, is dropped without losing the others.
                    try {
                        val jsonObject = rawLastValuesJSONObject.getJSONObject(it)
                        this[it] = UbiChannelLastValue.from(it, jsonObject)
                    } catch (e: Exception) {

                    }
                }
            }
        } catch (e: Exception) {

        }
    }
}

fun UbiChannel.Companion.getParsedVConfig(raw: JSONObject): UbiChannelVConfig {
    // optString passes "" when vconfig is absent, so FromString receives the empty text in that
    // case.
    val vconfig = raw.optString("vconfig")
    val config = UbiChannelVConfig.FromString(vconfig)
    return config
}

fun UbiChannel.Companion.getParsedVPref(raw: JSONObject): UbiChannelVPref {
    val vpref = raw.optString("vpref")
    return UbiChannelVPref.fromString(vpref)
}

fun UbiChannel.Companion.getParsedMetadata(raw: JSONObject): UbiChannelMetadata {
    val rawMetadata = raw.optString("metadata")
    return UbiChannelMetadata.fromString(rawMetadata)
}

/**
 * Returns one field for each parsed key, in key order. Every kept field carries the channel-wide
 * metadata.
 */
fun UbiChannel.Companion.convertDeviceFieldsOfChannel(raw: JSONObject, parsedDeviceFieldKeys: DeviceFieldKeys, parsedLastValues: LastValues, parsedVConfig: UbiChannelVConfig, parsedVPref: UbiChannelVPref, parsedMetadata: UbiChannelMetadata): List<UbiChannelField> {
    val result = mutableListOf<UbiChannelField>()
    parsedDeviceFieldKeys.forEach {
        val vconfigItem = parsedVConfig.items[it]
        val vprefField = parsedVPref.fields.find { field -> field.key == it }
        val optString = raw.optString(it)
        val rawValue = (if (optString.isEmpty() || optString == "null") null else optString)
        // A key is dropped only when all four sources are empty. For example, field3 with a value
        // of "", no vconfig or vpref entry and no last value produces no field.
        if (vconfigItem != null || vprefField != null || rawValue != null || parsedLastValues[it] != null) {
            val lastValue = parsedLastValues[it]
            // Device fields have no source function, so the empty string is passed.
            val sourceFunction = UbiChannelFieldSourceFunction.fromString("")
            result.add(
                UbiChannelField(
                    key = it,
                    name = rawValue,
                    lastValue = lastValue,
                    vconfig = vconfigItem,
                    vpref = vprefField,
                    metadata = metadata(parsedMetadata),
                    virtualSourceFunction = sourceFunction,
                )
            )
        }
    }
    return result
}

private fun metadata(parsedMetadata: UbiChannelMetadata): UbiChannelMetadata = parsedMetadata

/**
 * Builds a field from a virtual-field JSON object. All lookups into vconfig, vpref and last values
 * use field_name as the key.
 */
fun UbiChannel.Companion.convertVirtualField(raw: JSONObject, parsedLastValues: LastValues, parsedVConfig: UbiChannelVConfig, parsedVPref: UbiChannelVPref, parsedMetadata: UbiChannelMetadata): UbiChannelField? {
    val virtualIdString = raw.optString("virtual_id", "")
    val virtualId = if (virtualIdString == "" || virtualIdString == "null") null else raw.optString("virtual_id")
    // Without both a virtual_id and a field_name, the result is null rather than a partial field.
    if (virtualId == null) {
        return null
    }
    val fieldNameString = raw.optString("field_name", "")
    val fieldName = if (fieldNameString == "" || fieldNameString == "null") null else raw.optString("field_name")
    if (fieldName == null) {
        return null
    }
    // A missing label, source function, unit or status each becomes "" through optString.
    val fieldLabel = raw.optString("field_label")
    val vprefField = parsedVPref.fields.find { it.key == fieldName }
    val config = parsedVConfig.items[fieldName]
    val lastValue = parsedLastValues[fieldName]
    val sourceFunction = raw.optString("source_function")
    val unit = raw.optString("field_unit")
    val status = raw.optString("field_status")
    val ubiSourceFunction = UbiChannelFieldSourceFunction.fromString(sourceFunction)
    // A virtual field's unit is the text the user typed, so it is a custom unit whose label is
    // that text. An absent field_unit gives "", the same as the empty unit.
    val ubiUnit = UbiChannelFieldUnit(u = unit, isCustom = true)
    return UbiChannelField(
        key = fieldName,
        name = fieldLabel,
        lastValue = lastValue,
        vconfig = config,
        vpref = vprefField,
        metadata = parsedMetadata,
        virtual = true,
        virtualId = virtualId,
        virtualSourceFunction = ubiSourceFunction,
        virtualUnit = ubiUnit,
        virtualStatus = status,
    )
}

/**
 * Changes the channel and its fields' last-value objects in place and returns the same instance.
 * Both field lists are rebuilt from computedFields, so their order follows computedFields.
 */
fun UbiChannel.Companion.patchLastValuesForPreviousValue(channel: UbiChannel): UbiChannel {
    val newDeviceFields = mutableListOf<UbiChannelField>()
    val newVirtualFields = mutableListOf<UbiChannelField>()
    val allFields = channel.computedFields
    allFields.forEach { field ->

        val key = field.key
        val lastValue = field.lastValue
        // Fields that have no current last value or no logged snapshot are regrouped unchanged.
        val loggerSnapshot = getLastValuesLogger().getSnapshot(channel, key)
        // Take the previous value from the logged snapshot when the current entry is newer or the same one
        if (lastValue != null && loggerSnapshot != null) {
            val jsEntryAt = lastValue.createdAt
            val natEntryAt = loggerSnapshot.createdAt
            if (jsEntryAt != null && natEntryAt != null) {
                // For example, a current entry at 10:05 and a snapshot at 10:00 holding 21 give
                // previousValue 21. When the current entry is older, previousValue is left alone.
                val comparing = jsEntryAt.compareTo(natEntryAt)
                if (comparing > 0) {
                    lastValue.previousValue = loggerSnapshot.value
                } else if (jsEntryAt == natEntryAt) {
                    // On the same timestamp, the snapshot's own previous value is preferred, so
                    // refreshing an identical entry does not use that entry's own value as its
                    // previous value.
                    if (loggerSnapshot.previousValue == null) {
                        lastValue.previousValue = loggerSnapshot.value
                    } else {
                        lastValue.previousValue = loggerSnapshot.previousValue
                    }
                }
                field.lastValue = lastValue
            }
        }
        if (field.virtual) {
            newVirtualFields.add(field)
        } else {
            newDeviceFields.add(field)
        }
    }
    // The lists are split by the virtual flag, so a field moves to whichever list its flag names,
    // whatever list it came from.
    channel.deviceFields = newDeviceFields.toList()
    channel.virtualFields = newVirtualFields.toList()
    return channel
}

/**
 * The getter builds a new placeholder channel on each access, with an empty id and a fixed display
 * name.
 */
val UbiChannel.Companion.empty: UbiChannel
    get() {
        return UbiChannel(
            channelId = "",
            name = "<Fallback Empty>",
            cIconBase = null,
            deviceFields = emptyList(),
            virtualFields = emptyList(),

            deviceFieldKeys = emptyList(),
            vconfig = UbiChannelVConfig(items = emptyMap()),
            vpref = UbiChannelVPref(v = null),
            metadata = UbiChannelMetadata.Empty,
            metadataD = UbiChannelMetadata.Empty,
            triggeringRules = emptyList(),

            activatedAt = null,
            attachedAt = null,
            lastEntryDate = null,
            isOnline = false,
            firmware = null,
            timezone = null,
            serial = null,
            fullSerial = null,
            productId = null,
            macAddress = null,
            latitude = null,
            longitude = null,
            status = UbiChannelStatus.Empty,
            plan = UbiChannelPlan.Empty,
            sizeStorage = null,
            usage = null,

            sizeOut = null,
            trafficOut = null,
            trafficIn = null,
            sensors = emptyList(),
            sensorsMapping = emptyList(),
            hubEntries = emptyList(),
            allowChannelFields = null,
            updatedAt = null,
            createdAt = null,
        )
    }

fun List<UbiChannel>.sortBy(order: SortingOrder): List<UbiChannel> {
    // The second sortedWith is stable, so channels that compare equal under the chosen order keep
    // this descending-id order.
    val reverseSortedListById = this.sortedWith { ubiChannel: UbiChannel, ubiChannel1: UbiChannel ->
        return@sortedWith ubiChannel1.channelId.compareTo(ubiChannel.channelId)
    }
    // Ids and last-entry dates sort descending, while names and status order indexes sort
    // ascending. Names use case-sensitive String comparison.
    return reverseSortedListById.sortedWith { ubiChannel: UbiChannel, ubiChannel1: UbiChannel ->
        when (order) {
            SortingOrder.ByChannelId -> {
                return@sortedWith ubiChannel1.channelId.compareTo(ubiChannel.channelId)
            }
            SortingOrder.ByChannelName -> {
                return@sortedWith ubiChannel.name.compareTo(ubiChannel1.name)
            }
            SortingOrder.ByLastEntryDate -> {
                // A missing date becomes the earliest possible Date, so channels with no entries
                // sort last.
                val leftDate = ubiChannel.lastEntryDate ?: Date(Long.MIN_VALUE)
                val rightDate = ubiChannel1.lastEntryDate ?: Date(Long.MIN_VALUE)
                return@sortedWith rightDate.compareTo(leftDate)
            }
            SortingOrder.ByStatus -> {
                // Status order is ascending by the computedState orderIndex, and ties fall back to
                // descending id.
                return@sortedWith (ubiChannel.computedState.orderIndex)
                    .compareTo(ubiChannel1.computedState.orderIndex)
            }
        }
    }
}
