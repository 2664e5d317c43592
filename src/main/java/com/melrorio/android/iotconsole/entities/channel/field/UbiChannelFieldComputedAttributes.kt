/*
 * Derives display, ordering and state properties of a UbiChannelField from its unit, vconfig,
 * vpref, metadata and last value. The unit getter is the hub: virtual fields use virtualUnit, and
 * other fields use the configured unit with any non-empty preference alias written onto it.
 * Formatting, ranking, unit checks and expiry all read that unit. computedIndex parses the numeric
 * suffix of the key, and that number drives icon choice, safety-interlock grouping and sort order.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.string.isVirtualFieldKey
import java.util.Date

val UbiChannelField.isSwitchStateLike: kotlin.Boolean get() = unit.isSwitchStateLike

val UbiChannelField.isDetectionStateLike: kotlin.Boolean get() = unit.isDetectionStateLike

val UbiChannelField.isBooleanUnit: kotlin.Boolean get() = unit.isBooleanUnit

val UbiChannelField.isTempScaleUnit: kotlin.Boolean get() = unit.isTempScaleUnit

val UbiChannelField.isHumidityUnit: kotlin.Boolean get() = unit.isHumidityUnit

val UbiChannelField.isLengthUnit: kotlin.Boolean get() = unit.isLengthUnit

val UbiChannelField.isUnitCustomizable: kotlin.Boolean get() = vconfig?.isUnitCustomizable() ?: false

val UbiChannelField.rankable: kotlin.Boolean get() = unit.rankable

val UbiChannelField.computedLabel: kotlin.String get() = name ?: key

val UbiChannelField.hasVirtualId: kotlin.Boolean get() = !virtualId.isNullOrEmpty()

val UbiChannelField.computedIndex: kotlin.Int? get()  {
    return try {
        // "field3" gives 3, and "vfield12" gives 12 because the first prefix does not match it;
        // any non-numeric remainder throws, so the result is null.
        key.removePrefix("field").removePrefix("vfield").toInt()
    } catch (e: Exception) {
        null
    }
}

/**
 * Indices 1 to 4 map to port drawables, using the active variant only when the last value reads as
 * On; any other index, including null, gives null.
 */
val UbiChannelField.computedIconForNR1: kotlin.Int? get()  {
    return when(computedIndex) {
        1 -> { if (lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On) R.drawable.product_nr1_port1_active else R.drawable.product_nr1_port1 }
        2 -> { if (lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On) R.drawable.product_nr1_port2_active else R.drawable.product_nr1_port2 }
        3 -> { if (lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On) R.drawable.product_nr1_port3_active else R.drawable.product_nr1_port3 }
        4 -> { if (lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On) R.drawable.product_nr1_port4_active else R.drawable.product_nr1_port4 }
        else -> null
    }
}

/**
 * Only indices 1 and 2 have drawables here; everything else gives null.
 */
val UbiChannelField.computedIconForNR2: kotlin.Int? get()  {
    return when(computedIndex) {
        1 -> { if (lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On) R.drawable.glance_nr2_port1_active else R.drawable.glance_nr2_port1 }
        2 -> { if (lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On) R.drawable.glance_nr2_port2_active else R.drawable.glance_nr2_port2 }
        else -> null
    }
}

val UbiChannelField.computedSafetyInterlockGroup: kotlin.Int? get()  {
    val fieldIndex = computedIndex
    val key = UbiProductProfile.Feature.ModSafetyInterlock.metadataKeys.firstOrNull()
    // Only the feature's first metadata key is consulted, and a missing key, metadata or index
    // gives null.
    if (metadata == null || fieldIndex == null || key == null)
        return null
    // Group positions are zero-based; for example, groups [[1,2],[3,4]] with field index 3 give 1,
    // while a null or empty group list falls through to null.
    metadata!!.dict?.get(key)?.safetyInterlockGroups?.let { groups ->
        // Index of the group holding this field, -1 when it belongs to none
        if (groups.isNotEmpty())
            return groups.indexOfFirst { it.contains(fieldIndex) }
    }
    return null
}

/**
 * The group index may be -1 and is passed on unchanged to the metadata's label lookup.
 */
fun UbiChannelField.computedSafetyInterlockGroupLabel(context: Context): kotlin.String? {
    val key = UbiProductProfile.Feature.ModSafetyInterlock.metadataKeys.firstOrNull()
    val groupIndex = computedSafetyInterlockGroup
    return metadata?.let { metadata ->
        if (key != null && groupIndex != null) {
            metadata.dict?.get(key)?.groupLabelForSafetyInterlock(context, groupIndex)
        } else {
            null
        }
    }
}

/**
 * Produces "<feature label>: <group label>", or null when no group label resolves.
 */
fun UbiChannelField.computedSafetyInterlockGroupLabelWithTitle(context: Context): kotlin.String? {
    val groupLabel = computedSafetyInterlockGroupLabel(context)
    return groupLabel?.let {
        "${UbiProductProfile.Feature.ModSafetyInterlock.label(context)}: $it"
    }
}

fun UbiChannelField.formattedLastValue(context: Context): kotlin.String {
    return getLastValueFormatted(context, false)
}

fun UbiChannelField.formattedLastValueWithUnit(context: Context): kotlin.String {
    return getLastValueFormatted(context, true)
}

val UbiChannelField.isAvailable: kotlin.Boolean get()  {
    // A name that is the literal text "null" counts as unavailable, the same as an empty or
    // missing name.
    return (name?.isNotEmpty() == true) && name != "null"
}

val UbiChannelField.isVisible: kotlin.Boolean get() {
    val fromConfig = vconfig?.isVisible ?: true
    // An explicit visibility preference replaces the last-value check, but it is still ANDed with
    // the config flag; without a preference, the field shows only once it has a value.
    val fromPref = vpref?.visible?.let { fromConfig && it } ?: (fromConfig && hasLastValue())

    return isAvailable && fromPref
}

fun UbiChannelField.hasLastValue(): kotlin.Boolean {
    return lastValue?.value != null
}

val UbiChannelField.unit: UbiChannelFieldUnit get()  {
    return if (virtual) {
        virtualUnit
    } else {
        // A missing config unit falls back to the empty unit, and a null or empty alias leaves the
        // unit's alias as it was.
        vconfig?.unit?.let {
            it.also {unit ->
                vpref?.unit.let { unitAlias ->
                    if (unitAlias?.isNotEmpty() == true) {
                        unit.alias = unitAlias
                    }
                }
            }
        } ?: UbiChannelFieldUnit.empty
    }
}

val UbiChannelField.hasUnit: kotlin.Boolean get()  {
    if (virtual) {
        if (virtualUnit != UbiChannelFieldUnit.empty) {
            return true
        }
    } else {
        // Reads the config unit without the alias step, and turns a failing getter into the empty
        // unit.
        val unit = try {
            vconfig?.unit ?: UbiChannelFieldUnit.empty
        } catch (e: Exception) {
            UbiChannelFieldUnit.empty
        }
        if (unit.u == null) {
            return false
        }
        // A non-virtual unit counts only when u is set, it differs from empty and its label is
        // non-blank.
        if (unit != UbiChannelFieldUnit.empty && unit.label != "") {
            return true
        }
    }
    return false
}

fun UbiChannelField.getLastValueFormatted(context: Context, showUnit: kotlin.Boolean = true): kotlin.String {
    // Returns "-" when there is no numeric last value, so the unit suffix is never shown alone.
    val currentValue: kotlin.Double = lastValue?.value ?: return "-"
    val allowScale = unit.allowScale
    var formatted = unit.transformAndFormatValue(context, currentValue, scale = allowScale)
    if (showUnit && hasUnit && hasLastValue()) {
        formatted = "$formatted ${unit.description}"
    }
    return formatted
}

val UbiChannelField.sortingKey: kotlin.String get() {
    val vIndex = vpref?.index
    val cIndex = computedIndex

    return when {
        vIndex != null -> {
            // For example, preference index 7 gives "000007", field3 gives "100003" and vfield3
            // gives "200003". With indices below 100000, string order therefore puts
            // preference-ordered fields first, then physical fields, then virtual ones.
            String.format("%06d", vIndex)
        }
        cIndex != null -> {
            if (key.isVirtualFieldKey())
                String.format("2%05d", cIndex)
            else
                String.format("1%05d", cIndex)
        }
        else -> key
    }
}

val UbiChannelField.computedRank: UbiChannelFieldUnit.Rank get()  {
    // Rank_0 is returned when there is no value to rank.
    val currentValue: kotlin.Double = lastValue?.value ?: return UbiChannelFieldUnit.Rank.Rank_0
    return unit.rankForValue(currentValue)
}

fun UbiChannelField.isFieldExpired(entryDate: Date?): kotlin.Boolean {
    val metadataKey = unit.relatedMetadataKey
    // These cases are reported as never expired.
    if (entryDate == null || metadataKey == null || unit.isBooleanUnit || metadata == null) {
        return false
    }
    lastValue?.createdAt?.let {
        // Expired when no new value arrived within three report intervals
        val valueDate = Date(it.time)
        metadata!!.dict.let {
            val ruleSeconds = it?.get(metadataKey)?.seconds ?: 0
            val defaultSeconds = it?.get(UbiChannelMetadataKey.fn_dp)?.seconds ?: 0
            // For example, a rule of 60 s and an fn_dp of 300 s give 900 s; if both are missing,
            // seconds is 0, and the value expires once it is older than entryDate.
            val seconds = Math.max(ruleSeconds, defaultSeconds) * 3
            // The Date seconds setter carries overflow into minutes and hours, so adding 900 moves
            // the copy 15 minutes ahead.
            valueDate.seconds += seconds
            return valueDate < entryDate
        }
    }
    // A value with no creation time counts as expired.
    return true
}
