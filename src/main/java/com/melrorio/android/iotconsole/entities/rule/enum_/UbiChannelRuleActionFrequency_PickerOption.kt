/*
 * Extension properties give each frequency a picker key (its raw value) and a string-resource
 * label. AllOf narrows the frequencies offered according to the rule type.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import com.melrorio.android.iotconsole.R

val UbiChannelRuleActionFrequency.key: String
    get() = this.rawValue

val UbiChannelRuleActionFrequency.label: Int
    get() = when (this) {
        UbiChannelRuleActionFrequency.CHANGE_ONLY -> R.string.UbiChannelRuleActionFrequency_CHANGE_ONLY
        UbiChannelRuleActionFrequency.ALWAYS -> R.string.UbiChannelRuleActionFrequency_ALWAYS
        UbiChannelRuleActionFrequency.CHANGE_ONLY_DELAYED -> R.string.UbiChannelRuleActionFrequency_CHANGE_ONLY_DELAYED
        UbiChannelRuleActionFrequency.ALWAYS_DELAYED -> R.string.UbiChannelRuleActionFrequency_ALWAYS_DELAYED
    }

/**
 * Returns a new list in fixed order on each access; AllOf uses it for numeric rules and when no
 * type is given.
 */
val UbiChannelRuleActionFrequency.Companion.All: List<UbiChannelRuleActionFrequency>
    get() = listOf(
        UbiChannelRuleActionFrequency.CHANGE_ONLY,
        UbiChannelRuleActionFrequency.ALWAYS,
        UbiChannelRuleActionFrequency.CHANGE_ONLY_DELAYED,
        UbiChannelRuleActionFrequency.ALWAYS_DELAYED,
    )

/**
 * For example, NO_DATA_CHECK gives [CHANGE_ONLY, ALWAYS], FIELD_NO_DATA_CHECK only CHANGE_ONLY,
 * and null gives All. The when has no else branch, so a new UbiChannelRuleType needs a branch here
 * before this compiles.
 */
fun UbiChannelRuleActionFrequency.Companion.AllOf(ruleType: UbiChannelRuleType?): List<UbiChannelRuleActionFrequency> {
    ruleType?.let {
        return when (ruleType) {
            UbiChannelRuleType.NUMERIC -> All
            UbiChannelRuleType.FIELD_NO_DATA_CHECK -> listOf(UbiChannelRuleActionFrequency.CHANGE_ONLY)
            UbiChannelRuleType.NO_DATA_CHECK -> listOf(
                UbiChannelRuleActionFrequency.CHANGE_ONLY,
                UbiChannelRuleActionFrequency.ALWAYS
            )

            UbiChannelRuleType.STATUS_FIELD -> listOf(
                UbiChannelRuleActionFrequency.CHANGE_ONLY,
                UbiChannelRuleActionFrequency.ALWAYS,
            )
        }
    } ?: run {
        return All
    }
}
