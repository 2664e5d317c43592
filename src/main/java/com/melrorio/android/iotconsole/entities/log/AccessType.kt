/*
 * Two access directions, each with a raw string value and a localized display label from Android
 * string resources.
 */
package com.melrorio.android.iotconsole.entities.log

import android.content.Context
import com.melrorio.android.iotconsole.R

enum class AccessType(val value: String) {

    // Enums
    In("in"), Out("out");

    // Computed Vars
    fun label(context: Context): String {
        // The when covers both constants, so it needs no else branch.
        return when (this) {
            AccessType.In -> context.getString(R.string.UbiChannelAccessLog_AccessType_In)
            Out -> context.getString(R.string.UbiChannelAccessLog_AccessType_Out)
        }
    }
}
