/*
 * Represents whether a rule is enabled. fromValue parses the raw string and returns null for
 * unknown values, and each entry also gives a boolean and a localized label from string resources.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import android.content.Context
import com.melrorio.android.iotconsole.R

enum class UbiChannelRuleStatus(val rawValue: String) {
    ENABLED("enabled"),
    DISABELD("disabled");

    companion object {
        fun fromValue(rawValue: String): UbiChannelRuleStatus? {
            return values().find { it.rawValue == rawValue }
        }
    }

    fun label(context: Context): String {
        return when (this) {
            ENABLED -> context.getString(R.string.RuleStatus_Enabled)
            DISABELD -> context.getString(R.string.RuleStatus_Disabled)
        }
    }

    fun getBool(): Boolean {
        return when (this) {
            ENABLED -> true
            DISABELD -> false
        }
    }
}
