/*
 * Helpers that parse a rule's condition text as a number and pass it through the field's unit,
 * plus the "usb" field key that the USB rules use.
 */
package com.melrorio.android.iotconsole.entities.rule

import android.content.Context

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.unit

/**
 * Non-numeric text yields NaN instead of null, e.g. "abc" gives NaN.
 */
fun String.asValueWithPreferencesAndField(field: UbiChannelField): Double {
    return this.toDoubleOrNull()?.let { value ->
        field.unit.transformValue(value)
    } ?: Double.NaN
}

/**
 * Non-numeric text comes back unchanged.
 */
fun String.computedValueWithPreferencesAndField(context: Context, field: UbiChannelField): String {
    return this.toDoubleOrNull()?.let { value ->
        field.unit.transformAndFormatValue(context, value, false)
    } ?: this
}

fun String.computedLabelWithPreferencesAndField(context: Context, field: UbiChannelField): String {
    return this.toDoubleOrNull()?.let { value ->
        field.unit.transformAndFormatValue(context, value)
    } ?: this
}

val String.Companion.USB: String
    get() {
        return "usb"
    }
