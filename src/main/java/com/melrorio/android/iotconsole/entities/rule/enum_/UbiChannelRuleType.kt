/*
 * Lists the rule types by their raw strings, and fromValue returns null when no type matches.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

enum class UbiChannelRuleType(val rawValue: String) {
    NO_DATA_CHECK("no_data_check"),
    FIELD_NO_DATA_CHECK("field_no_data_check"),
    NUMERIC("numeric"),
    STATUS_FIELD("status_field");

    companion object {
        fun fromValue(rawValue: String): UbiChannelRuleType? {
            return entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}
