/*
 * Describes a raw device code with the legacy text when it matches LegacyCode, otherwise with the
 * DeviceCode_ string resource, falling back to that resource name.
 */
package com.melrorio.android.iotconsole.services.error

import android.content.Context

data class UbiDeviceCode(
    val raw: String,
) {
    fun description(context: android.content.Context): String =
        LegacyCode.fromRaw(raw)?.description(context) ?: try {
            context.getString(context.resources.getIdentifier("DeviceCode_$raw", "string", context.packageName))
        } catch (e: Exception) {
            "DeviceCode_$raw"
        }
}
