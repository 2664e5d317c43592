/*
 * A picker option for a source function, keyed by the raw signature, labelled with the parsed
 * name, and with a default icon of 0.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

data class UbiChannelFieldSourceFunctionPickerOption(
    val ubiChannelFieldSourceFunction: UbiChannelFieldSourceFunction,
    override var key: String = ubiChannelFieldSourceFunction.raw,
    override var label: String = ubiChannelFieldSourceFunction.funcName,
    override var icon: Int = 0,
) : UbiPickerOption
