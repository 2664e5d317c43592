/*
 * Classifies URL strings by a case-insensitive substring match on a format name.
 */
@file:JvmName("UbiImageLoaderKt")

package com.melrorio.android.iotconsole.components.ubi_async_image

import com.melrorio.android.iotconsole.extensions.string.isValidURL

fun String?.isFormat(format: String): Boolean = this?.let {
    it.takeIf { it.isValidURL() }?.lowercase()?.contains(format) ?: false
} ?: false

fun String?.isGIF(): Boolean = this.isFormat("gif")
