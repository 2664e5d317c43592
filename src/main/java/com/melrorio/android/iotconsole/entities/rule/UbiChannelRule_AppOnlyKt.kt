/*
 * Builds blank rule templates, one for each rule type. Each has an empty first and second
 * argument, a null third argument and a single APP action slot with a null value and sub-value.
 * The two no-data-check builders also pick a default frequency from the frequencies allowed for
 * their type. The USB template presets its criteria, field and condition.
 */
package com.melrorio.android.iotconsole.entities.rule

import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleAction
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.entities.rule.enum_.allOf
import com.melrorio.android.iotconsole.entities.rule.enum_.isGreaterThanFnDp

/**
 * Each read of this property builds a new instance.
 */
val UbiChannelRule.Companion.emptyForNumeric: UbiChannelRule
    get() {
        return UbiChannelRule(
            "",
            "",
            null,
            actionSlots = listOf(
                UbiChannelRuleAction(
                    UbiChannelRuleActionType.APP,
                    UbiChannelRuleAction.ActionValue(null),
                    UbiChannelRuleAction.ActionSubValue(null)
                )
            ),
            ruleType = UbiChannelRuleType.NUMERIC
        )
    }

/**
 * Picks the first NO_DATA_CHECK frequency that isGreaterThanFnDp accepts for fnDp, so the order of
 * the list decides the default. If none qualifies, including when the list is empty, the rule gets
 * UbiChannelRuleFrequncy.Empty.
 */
fun UbiChannelRule.Companion.emptyForNoDataCheck(
    fnDp: Int?
): UbiChannelRule {
    val defaultFrequency = UbiChannelRuleFrequncy.allOf(
        ruleType = UbiChannelRuleType.NO_DATA_CHECK
    ).firstOrNull { frequency ->
        frequency.isGreaterThanFnDp(fnDp = fnDp)
    }

    return UbiChannelRule(
        "",
        "",
        null,
        actionSlots = listOf(
            UbiChannelRuleAction(
                UbiChannelRuleActionType.APP,
                UbiChannelRuleAction.ActionValue(null),
                UbiChannelRuleAction.ActionSubValue(null)
            )
        ),
        ruleType = UbiChannelRuleType.NO_DATA_CHECK,
        frequency = defaultFrequency ?: UbiChannelRuleFrequncy.Empty
    )
}

/**
 * Uses the same selection as emptyForNoDataCheck, but over the FIELD_NO_DATA_CHECK frequencies and
 * rule type.
 */
fun UbiChannelRule.Companion.emptyForFieldNoDataCheck(
    fnDp: Int?
): UbiChannelRule {
    val defaultFrequency = UbiChannelRuleFrequncy.allOf(
        ruleType = UbiChannelRuleType.FIELD_NO_DATA_CHECK
    ).firstOrNull { frequency ->
        frequency.isGreaterThanFnDp(fnDp = fnDp)
    }

    return UbiChannelRule(
        "",
        "",
        null,
        actionSlots = listOf(
            UbiChannelRuleAction(
                UbiChannelRuleActionType.APP,
                UbiChannelRuleAction.ActionValue(null),
                UbiChannelRuleAction.ActionSubValue(null)
            )
        ),
        ruleType = UbiChannelRuleType.FIELD_NO_DATA_CHECK,
        frequency = defaultFrequency ?: UbiChannelRuleFrequncy.Empty
    )
}

/**
 * A STATUS_FIELD rule that matches when the "usb" field equals "0". computedDescriptionWithOwner
 * recognises it by that field key and describes it with the USB power-off text.
 */
val UbiChannelRule.Companion.emptyForUSBPowerDown: UbiChannelRule
    get() {
        return UbiChannelRule(
            "",
            "",
            null,
            actionSlots = listOf(
                UbiChannelRuleAction(
                    UbiChannelRuleActionType.APP,
                    UbiChannelRuleAction.ActionValue(null),
                    UbiChannelRuleAction.ActionSubValue(null)
                )
            ),
            ruleType = UbiChannelRuleType.STATUS_FIELD,

            criteria = UbiChannelRuleCriteria.Equal,
            field = String.USB,
            ruleCondition = "0"
        )
    }
