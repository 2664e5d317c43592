/*
 * Extension functions on UbiChannel and its companion that load channels from UbiRemoteService and
 * send edits back to it. Loading parses each channel JSON, merges virtual fields, patches last
 * values and takes a snapshot before handing the channel out. Most setters build a flat string map
 * and call updateChannel, while unit, chart, Alexa and Google Home edits change a vpref object and
 * send its whole JSON map through updateChannelVPref. Sensor replace and swap send the labels,
 * sensors_mapping and vconfig together in one updateChannel call. Hub attach and migrate turn the
 * per-entry failures into an AttachHubChannelResult.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

import android.content.Context
import android.graphics.Bitmap

import com.google.gson.Gson
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.base.stringify
import com.melrorio.android.iotconsole.entities.channel.UbiChannelCommand
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import com.melrorio.android.iotconsole.entities.channel.asJSONObject
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVConfigItem
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.remote.channel.updateChannel
import com.melrorio.android.iotconsole.services.remote.channel.updateChannelVPref
import com.melrorio.android.iotconsole.services.remote.channel.uploadChannelAvatar
import com.melrorio.android.iotconsole.services.remote.channel.getChannel
import com.melrorio.android.iotconsole.services.remote.channel.listChannels
import com.melrorio.android.iotconsole.services.remote.channel.listChannelRecentCommands
import com.melrorio.android.iotconsole.services.remote.channel.sendCommand
import com.melrorio.android.iotconsole.services.remote.channel.deleteChannel
import com.melrorio.android.iotconsole.services.remote.channel.clearChannelData
import com.melrorio.android.iotconsole.services.remote.product.AttachHubEntries
import com.melrorio.android.iotconsole.services.remote.product.EntryInfo
import com.melrorio.android.iotconsole.services.remote.product.attachHubEntries
import com.melrorio.android.iotconsole.services.remote.product.unAttachHubEntries
import com.melrorio.android.iotconsole.services.remote.scheduler.listChannelSchedulers
import com.melrorio.android.iotconsole.services.remote.sharing.shareChannels

import java.io.IOException
import java.util.Date

import org.json.JSONObject

/**
 * Moves targetSensor onto currentField's slot and sends the new sensor mapping, the vconfig and
 * the affected field labels in a single updateChannel request.
 */
fun UbiChannel.replaceSensorAndSave(
    context: Context,
    currentField: UbiChannelField,
    targetSensor: UbiChannelSensor
) {
    val fieldKey: String = currentField.key
    val fieldSensorKeyOfTargetSensor: String? = targetSensor.mappingFieldKey
    // A target sensor with no mapped field key makes this return silently without any request,
    // whereas swapSensorsAndSave throws in the same case.
    if (fieldSensorKeyOfTargetSensor == null) return

    val computedSensors: List<UbiChannelSensor> =
        makeSensorsMappingOfSettingFieldSensor(currentField, targetSensor)

    // The vconfig items are copied into a new map, so the edits below build the request without
    // writing back into vconfig.
    val mutableVConfig: MutableMap<String, UbiChannelVConfigItem> = vconfig.items.toMutableMap()
    // The field takes the target sensor's u and keeps its current h, falling back to
    // vConfigVisible when the field had no vconfig entry.
    mutableVConfig[fieldKey] =
        UbiChannelVConfigItem(
            // u
            targetSensor.profile.u.toString(),
            // h
            mutableVConfig[fieldKey]?.h ?: UbiChannelVConfigItem.vConfigVisible
        )
    // last - remove the computed field for target sensor mapping
    mutableVConfig.remove(fieldSensorKeyOfTargetSensor)

    var mappingNames: Map<String, String> = mapOf()
    // A label is sent only for fields that computedDevice reports a slot for, so fields without a
    // slot keep their server-side names.
    if (computedDevice.hasSlotForField(context, fieldKey)) {
        val targetLabel = targetSensor.profile.localizedLabelOrName(context)
        mappingNames = mappingNames.plus(Pair(fieldKey, targetLabel))
    }
    if (computedDevice.hasSlotForField(context, fieldSensorKeyOfTargetSensor)) {
        // The target's old field is renamed to currentField's name, which must be non-null here or
        // the !! throws.
        mappingNames = mappingNames.plus(Pair(fieldSensorKeyOfTargetSensor, currentField.name!!))
    }
    mappingNames = mappingNames.plus(
        Pair(
            "sensors_mapping",
            computedSensors.asJSONObject.stringify()
        )
    )

    // Example: fieldKey "field1" with a slot gives params field1 to the target label,
    // sensors_mapping to the computed sensors as a JSON string, and vconfig to a JSON object
    // mapping each remaining key to its u and h.
    val params: Map<String, String> = mappingNames.plus(
        Pair(
            "vconfig",
            Gson().toJson(
                mutableVConfig.mapValues { o ->
                    mapOf(Pair("u", o.value.u), Pair("h", o.value.h))
                }
            )
        )
    )

    UbiRemoteService.singleton.updateChannel(context, channelId, params)
}

/**
 * Each unsuccessful entry that carries an error becomes one "QR description: error label" line,
 * and unsuccessful entries with a null error are skipped.
 */
private fun handleAttachHubChannelResponse(
    context: Context,
    response: AttachHubEntries
): AttachHubChannelResult {
    val errors: MutableList<String?> = mutableListOf()
    response.getUnsuccessfulEntries().forEach { e: EntryInfo ->
        val error = e.error
        if (error != null) {
            errors.add(
                listOf(
                    UbiQRCode(e.serial, e.productId).description,
                    error.label(context)
                ).joinToString(": ")
            )
        }
    }
    // Example: two failed entries give SomeFailed with two lines joined by a newline, while no
    // error lines give AllDone even if some entries had a null error.
    return when (errors.filterNotNull().size) {
        0 -> AttachHubChannelResult.AllDone
        else -> AttachHubChannelResult.SomeFailed(errors.filterNotNull().joinToString("\n"))
    }
}

/**
 * The steps run in order: parse, set the shared-access mark, merge the virtual fields, patch the
 * previous values, and take the snapshot last so it captures the patched state.
 */
fun UbiChannel.Companion.get(context: Context, channelId: String): UbiChannel {
    val response: UbiRemoteServiceResponse.GetChannel = UbiRemoteService.singleton.getChannel(context, channelId)
    return fromJSONObject(response.channel)
        .also { it.sharedAccessMark = response.sharedAccess }
        .also { it.updateVirtualFieldsFromJSONRaw(response.channel, response.virtualFields) }
        .let { patchLastValuesForPreviousValue(it) }
        .takeSnapshot()
}

/**
 * Each call fetches the full channel list again and keeps only channels that are not gateways.
 */
fun UbiChannel.Companion.allChannels(context: Context): List<UbiChannel> {
    return UbiChannel.Companion.all(context).filter { !it.isGateway(context) }
}

fun UbiChannel.Companion.allGateways(
    context: Context,
    channels: List<UbiChannel>? = null
): List<UbiChannel> {
    // Passing an already loaded list filters it locally and saves a second listChannels request.
    return (channels ?: UbiChannel.Companion.all(context)).filter { it.isGateway(context) }
}

fun UbiChannel.Companion.all(context: Context): List<UbiChannel> {
    val response: UbiRemoteServiceResponse.ListChannels = UbiRemoteService.singleton.listChannels(context)
    return mutableListOf<UbiChannel>()
        .also {
            for (i in 0 until response.channels.length()) {
                val json = response.channels.getJSONObject(i)
                // Entries whose getJSONObject result is null are skipped, so the result can be
                // shorter than the array.
                if (json != null) {
                    val channel = UbiChannel.Companion.fromJSONObject(json)
                    channel.updateVirtualFieldsFromJSONRaw(json, response.virtualFields)
                    it.add(patchLastValuesForPreviousValue(channel).takeSnapshot())
                }
            }
        }
        .sortedWith(
            compareBy<UbiChannel> { !it.isOnline }
                .thenByDescending { it.channelId }
        )
}

/**
 * An empty types list, the default, returns every scheduler, and otherwise only schedulers whose
 * s_type is in types are kept.
 */
fun UbiChannel.listSchedulers(
    context: Context,
    types: List<SchedulerType> = listOf()
): List<UbiScheduler> {
    val response = UbiRemoteService.singleton.listChannelSchedulers(context, channelId)
    return UbiScheduler.fromJSONArray(response.schedulers).filter {
        types.isEmpty() || types.contains(
            it.s_type
        )
    }
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiChannel.listRecentCommands(context: Context): List<UbiChannelCommand> {
    // Any exception from the request is caught and turns into an empty list, so callers cannot
    // tell a failed request from a channel with no commands.
    val response: UbiRemoteServiceResponse.GenericResponse? = try {
        UbiRemoteService.singleton.listChannelRecentCommands(context, channelId, 180, 20)
    } catch (exception: Exception) {
        null
    }
    if (response == null) {
        return listOf()
    }
    // A response without a "commands" array also yields an empty list, and the parsed commands are
    // sorted by channelId in ascending order.
    return (try {
        response.parsedResp.getJSONArray("commands")
    } catch (exception: Exception) {
        null
    })?.let { UbiChannelCommand.fromJSONArray(it) }?.sortedBy { it.channelId } ?: listOf()
}

fun UbiChannel.sendCommand(context: Context, command: String) {
    UbiRemoteService.singleton.sendCommand(context, channelId, command)
}

fun UbiChannel.delete(context: Context, password: String) {
    UbiRemoteService.singleton.deleteChannel(context, channelId, password)
}

/**
 * Both coordinates go through the string extension and are sent as two parameters of one update.
 */
fun UbiChannel.saveLocation(context: Context, latitude: Double, longitude: Double) {
    val params: Map<String, String> =
        mapOf(Pair("latitude", latitude.string), Pair("longitude", longitude.string))
    UbiRemoteService.singleton.updateChannel(context, channelId, params)
}

/**
 * Null begin or end values are passed to clearChannelData unchanged.
 */
@Throws(UbiError.InvalidURL::class, IOException::class)
fun UbiChannel.clearData(
    context: Context,
    code: String,
    begin: Date? = null,
    end: Date? = null
) {
    UbiRemoteService.singleton.clearChannelData(context, channelId, code, begin, end)
}

/**
 * The whole payload is sent as a single "metadata" parameter holding its serialized JSON text.
 */
fun UbiChannel.saveMetadata(context: Context, payload: JSONObject) {
    val params: Map<String, String> = mapOf(Pair("metadata", payload.stringify()))
    UbiRemoteService.singleton.updateChannel(context, channelId, params)
}

fun UbiChannel.saveFieldName(
    context: Context,
    fieldKey: String,
    name: String
) {
    // The field key itself is used as the parameter name, and the name string is its value.
    val params: Map<String, String> = mapOf(Pair(fieldKey, name))
    UbiRemoteService.singleton.updateChannel(context, channelId, params)
}

/**
 * Builds a vpref copy whose entry for fieldKey has the new unit, creating an entry with only the
 * unit set when none exists, and sends that copy's JSON map.
 */
fun UbiChannel.saveCustomUnit(
    context: Context,
    fieldKey: String,
    unit: String
) {
    val td: UbiChannelVPref = vpref.copy()
    val old = td.fields.find { it.key == fieldKey }
        ?: UbiChannelVPref.Companion.FieldProperties(fieldKey, null, null, unit, null, null)
    val renew: UbiChannelVPref.Companion.FieldProperties = old.copy(unit = unit)

    // Every entry with the same key is removed before the renewed one is appended, so the edited
    // field ends up last in the list and appears only once.
    td.fields = (td.fields.toMutableList().let {
        it.removeAll { o -> o.key == fieldKey }
        it.add(renew)

        it
    })

    UbiRemoteService.singleton.updateChannelVPref(context, channelId, Gson().toJson(td.asJSONObjectMap))
}

/**
 * Works like saveCustomUnit but sets both chart bounds, and a null argument stores null for that
 * bound even when the entry had a value.
 */
fun UbiChannel.saveChartViewConfig(
    context: Context,
    fieldKey: String,
    upperBoundary: Double?,
    lowerBoundary: Double?
) {
    val td: UbiChannelVPref = vpref.copy()
    val old = td.fields.find { it.key == fieldKey }
        ?: UbiChannelVPref.Companion.FieldProperties(fieldKey, null, null, null, upperBoundary, lowerBoundary)
    val renew: UbiChannelVPref.Companion.FieldProperties =
        old.copy(upperBoundary = upperBoundary, lowerBoundary = lowerBoundary)

    td.fields = (td.fields.toMutableList().let {
        it.removeAll { o -> o.key == fieldKey }
        it.add(renew)

        it
    })

    UbiRemoteService.singleton.updateChannelVPref(context, channelId, Gson().toJson(td.asJSONObjectMap))
}

fun UbiChannel.saveTimezone(context: Context, timezone: UbiTimezone) {
    val params: Map<String, String> = mapOf(Pair("timezone", timezone.key))
    UbiRemoteService.singleton.updateChannel(context, channelId, params)
}

/**
 * Unlike the two setters above, this assigns the fields on the object returned by vpref rather
 * than on a copy(), then sends it.
 */
fun UbiChannel.saveVPrefFields(context: Context, fieldsProps: List<UbiChannelVPref.Companion.FieldProperties>) {
    val pref = vpref
    pref.fields = fieldsProps

    UbiRemoteService.singleton.updateChannelVPref(context, channelId, Gson().toJson(pref.asJSONObjectMap))
}

fun UbiChannel.attachHubChannels(context: Context, hubEntries: List<UbiHubEntry>): AttachHubChannelResult =
    handleAttachHubChannelResponse(context, UbiRemoteService.singleton.attachHubEntries(context, channelId, hubEntries))

/**
 * Detaching reports no result; only attaching is checked for failures entry by entry.
 */
fun UbiChannel.unAttachHubChannels(context: Context, hubEntries: List<UbiHubEntry>) {
    UbiRemoteService.singleton.unAttachHubEntries(context, channelId, hubEntries)
}

/**
 * Entries are detached from this channel first and then attached to targetHub, so if the attach
 * reports failures the detach has already been sent, and an exception from the detach stops the
 * attach.
 */
fun UbiChannel.migrateChannels(context: Context, targetHub: String, hubEntries: List<UbiHubEntry>): AttachHubChannelResult {
    UbiRemoteService.singleton.unAttachHubEntries(context, channelId, hubEntries)

    val response = UbiRemoteService.singleton.attachHubEntries(context, targetHub, hubEntries)
    return handleAttachHubChannelResponse(context, response)
}

/**
 * 用户创建的设备/频道 分享给其他用户
 */
fun UbiChannel.shareTo(context: Context, account: UbiAccount) {
    // The account's userId is sent as the email, and a null or empty userId throws
    // UnexpectedWithMessage before any request.
    val email = account.userId
    val emailString = if (email?.isNotEmpty() == true) email else throw UbiError.UnexpectedWithMessage(
        "No user_id found in account."
    )

    UbiRemoteService.singleton.shareChannels(
        context,
        listOf(this.channelId),
        emailString
    )
}

/**
 * 头像
 */
fun UbiChannel.saveAvatar(context: Context, image: Bitmap) {
    UbiRemoteService.singleton.uploadChannelAvatar(context, channelId, image)
}

/**
 * 命名
 */
fun UbiChannel.saveName(context: Context, name: String) {
    val params: Map<String, String> = mapOf(Pair("name", name))
    UbiRemoteService.singleton.updateChannel(context, channelId, params)
}

/**
 * Alexa
 */
fun UbiChannel.saveAlexa(context: Context, preferredFieldKey: String?) {
    // A null preferredFieldKey is stored as is, and the whole vpref is sent, including the fields.
    vpref.alexa = UbiChannelVPref.Companion.AlexaConfig(preferredFieldKey)

    UbiRemoteService.singleton.updateChannelVPref(context, channelId, Gson().toJson(vpref.asJSONObjectMap))
}

/**
 * Google Home
 */
fun UbiChannel.saveGoogleHome(context: Context, preferredFieldKey: String?) {
    // Same pattern as saveAlexa, writing googleHome on vpref and then sending the full vpref map.
    vpref.googleHome = UbiChannelVPref.Companion.GoogleHomeConfig(preferredFieldKey)

    UbiRemoteService.singleton.updateChannelVPref(context, channelId, Gson().toJson(vpref.asJSONObjectMap))
}

/**
 * Exchanges the fields of two sensors and sends their new mapping, vconfig and labels in one
 * updateChannel request.
 */
fun UbiChannel.swapSensorsAndSave(
    context: Context,
    currentSensor: UbiChannelSensor,
    targetSensor: UbiChannelSensor
) {
    val fieldKey: String? = currentSensor.mappingFieldKey
    val fieldSensorKeyOfTargetSensor: String? = targetSensor.mappingFieldKey
    // Either sensor lacking a mapping field key throws, and two equal sensors return without a
    // request.
    if (fieldKey == null || fieldSensorKeyOfTargetSensor == null) throw UbiError.UnexpectedWithMessage(
        "Sensors mappingFieldKey is unavailable."
    )
    if (currentSensor == targetSensor)
        return

    val computedSensors: List<UbiChannelSensor> =
        makeSensorsMappingOfSwappingComputedSensors(currentSensor, targetSensor)

    val mutableVConfig: MutableMap<String, UbiChannelVConfigItem> = vconfig.items.toMutableMap()
    // Only keys that already have a vconfig entry are rewritten, and both are forced visible, e.g.
    // current on field1 with u A and target on field2 with u B gives field1 u B and field2 u A.
    if (mutableVConfig[fieldKey] != null) {
        mutableVConfig[fieldKey] =
            UbiChannelVConfigItem(
                // u
                targetSensor.profile.u.toString(),
                // h
                UbiChannelVConfigItem.vConfigVisible
            )
    }
    if (mutableVConfig[fieldSensorKeyOfTargetSensor] != null) {
        mutableVConfig[fieldSensorKeyOfTargetSensor] =
            UbiChannelVConfigItem(
                // u
                currentSensor.profile.u.toString(),
                // h
                UbiChannelVConfigItem.vConfigVisible
            )
    }

    var mappingNames: Map<String, String> = mapOf()
    if (computedDevice.hasSlotForField(context, fieldKey)) {
        // 取需要交换位置的两个传感器的Label做替换
        val targetLabel = targetSensor.profile.localizedLabelOrName(context)
        mappingNames = mappingNames.plus(Pair(fieldKey, targetLabel))
    }
    if (computedDevice.hasSlotForField(context, fieldSensorKeyOfTargetSensor)) {
        // The current sensor's label comes from label(context), while the target's label above
        // comes from localizedLabelOrName(context).
        val currentLabel = currentSensor.profile.label(context)
        mappingNames = mappingNames.plus(Pair(fieldSensorKeyOfTargetSensor, currentLabel))
    }
    mappingNames = mappingNames.plus(
        Pair(
            "sensors_mapping",
            computedSensors.asJSONObject.stringify()
        )
    )

    val params: Map<String, String> = mappingNames.plus(
        Pair(
            "vconfig",
            Gson().toJson(
                mutableVConfig.mapValues { o ->
                    mapOf(Pair("u", o.value.u), Pair("h", o.value.h))
                }
            )
        )
    )

    UbiRemoteService.singleton.updateChannel(context, channelId, params)
}
