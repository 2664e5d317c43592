/*
 * Lists the frequencies at which a rule action can fire, each mapped to the raw string that
 * fromValue matches against.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

enum class UbiChannelRuleActionFrequency(val rawValue: String) {
    CHANGE_ONLY("change_only"),
    ALWAYS("always"),
    CHANGE_ONLY_DELAYED("change_only_delayed"),
    ALWAYS_DELAYED("always_delayed");

    companion object {
        /**
         * Matches are exact and case-sensitive, and any unknown string returns null.
         */
        fun fromValue(rawValue: String): UbiChannelRuleActionFrequency? {
            return entries.find { it.rawValue == rawValue }
        }
    }

}
