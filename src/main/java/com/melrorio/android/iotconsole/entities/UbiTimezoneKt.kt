/*
 * Finds the first timezone whose key matches exactly, or null.
 */
@file:JvmName("UbiTimezoneKt")

package com.melrorio.android.iotconsole.entities

fun List<UbiTimezone>.subscript(timezoneKey: String): UbiTimezone? =
    this.firstOrNull { it.key == timezoneKey }
