/*
 * Maps a rule's recover action to and from its raw string and a boolean. fromValue returns null
 * for any unknown string, while FromBool always returns one of the two entries.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

enum class UbiChannelRuleRecoverAction(val rawValue: String) {
    Disabled("disabled"),
    Enabled("enabled");

    fun getBool(): Boolean {
        return when (this) {
            Disabled -> false
            Enabled -> true
        }
    }

    companion object {
        fun fromValue(rawValue: String): UbiChannelRuleRecoverAction? {
            return values().find { it.rawValue == rawValue }
        }

        fun FromBool(raw: Boolean): UbiChannelRuleRecoverAction {
            return if (raw) {
                Enabled
            } else {
                Disabled
            }
        }
    }
}
