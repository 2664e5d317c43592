/*
 * Finds the first language whose key matches exactly, or null.
 */
@file:JvmName("UbiLanguageKt")

package com.melrorio.android.iotconsole.entities

fun List<UbiLanguage>.subscript(languageKey: String): UbiLanguage? =
    this.firstOrNull { it.key == languageKey }
