/*
 * Shortcuts that expose a field's computed label and its unit icon, and a picker option whose key,
 * label and icon default to those of the field.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

val UbiChannelField.label get() = computedLabel
val UbiChannelField.icon get() = unit.getIcon()

data class UbiChannelFieldPickerOption(
    val ubiChannelField: UbiChannelField,
    override var icon: Int = ubiChannelField.icon,
    override var key: String = ubiChannelField.key,
    override var label: String = ubiChannelField.label,
) : UbiPickerOption
