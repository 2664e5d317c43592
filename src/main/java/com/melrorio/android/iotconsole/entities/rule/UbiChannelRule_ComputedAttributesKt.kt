/*
 * Derives display text for a rule from string resources: a label taken from its name or id, and a
 * description chosen by rule type. The NUMERIC branch looks up the rule's field among the
 * channel's available fields. It then either uses a preset label or puts together the field label,
 * the criteria description and the condition formatted through the field's unit.
 */
package com.melrorio.android.iotconsole.entities.rule

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFields
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType

/**
 * Falls back to an empty string when the rule has no type.
 */
val UbiChannelRule.description: String
    get() {
        return ruleType?.rawValue ?: ""
    }

/**
 * computedLabel relies on this to show a fixed resource label instead of the rule's name.
 */
fun UbiChannelRule.isDefaultRule(): Boolean {
    return frequency == UbiChannelRuleFrequncy.DeviceDP
}

fun UbiChannelRule.computedLabel(context: Context): String {
    return if (isDefaultRule()) {
        context.getString(R.string.Rule_DeviceDP)
    } else {
        // A blank or null name falls back to the id, e.g. an empty name with ruleId 42 gives
        // "#42".
        this.ruleName?.takeIf { it.isNotEmpty() } ?: "#${this.ruleId}"
    }
}

fun UbiChannelRule.computedDescriptionWithOwner(context: Context, channel: UbiChannel): String {
    // The labels of all slots are joined with ", ", so several actions appear in one string; an
    // empty slot list gives an empty string.
    val actionTypeLabel = actionSlots.joinToString(", ") { slot ->
        context.getString(slot.actionType.label)
    }

    return when (ruleType) {
        UbiChannelRuleType.NO_DATA_CHECK -> {
            context.getString(
                R.string.Rule_ComputedDescription_NO_DATA_CHECK,
                actionTypeLabel
            )
        }

        UbiChannelRuleType.FIELD_NO_DATA_CHECK -> {
            context.getString(
                R.string.Rule_ComputedDescription_FIELD_NO_DATA_CHECK,
                actionTypeLabel
            )
        }

        UbiChannelRuleType.STATUS_FIELD -> {
            // Only the "usb" status field gets a specific description; any other status field gets
            // the unknown text.
            if (field == String.USB) {
                context.getString(
                    R.string.Rule_ComputedDescription_USB_POWER_OFF,
                    actionTypeLabel
                )
            } else {
                context.getString(
                    R.string.Rule_ComputedDescription_UNKNOWN
                )
            }
        }

        UbiChannelRuleType.NUMERIC -> {
            // If the rule's field key is not among the channel's available fields, the run block
            // returns the unknown description.
            channel.availableFields.firstOrNull { it.key == this.field }?.let { field ->
                val fieldLabel = field.computedLabel
                val ruleCriteria = this.criteria
                val condition = this.ruleCondition
                // Preset-only criteria are described by the preset label; no preset label leaves it empty
                val criteriaLabel = if (ruleCriteria != null && condition != null && ruleCriteria.isRequiredPresetOnly(
                        context,
                        channel,
                        field
                    )
                ) {
                    UbiChannelRuleCriteria.Preset.FromCriteriaAndCondition(
                        ruleCriteria,
                        condition
                    )?.computeLabel(context, channel, field)?.let { presetLabel ->
                        "$fieldLabel $presetLabel"
                    } ?: ""
                } else {
                    val unitLabel = field.unit.label
                    // A numeric condition is formatted through the field's unit, non-numeric text
                    // passes through unchanged, and a null condition becomes empty.
                    val conditionLabel = this.ruleCondition?.computedLabelWithPreferencesAndField(
                        context,
                        field
                    ) ?: this.ruleCondition ?: ""

                    // The unit label is appended with no space, e.g. a formatted condition "25"
                    // with unit label "°C" gives "25°C".
                    val computedCriteriaLabel = "$conditionLabel$unitLabel"
                    val criteriaLabel = this.criteria?.getDescription() ?: ""

                    "$fieldLabel $criteriaLabel $computedCriteriaLabel"
                }

                context.getString(
                    R.string.Rule_ComputedDescription_NUMERIC,
                    criteriaLabel,
                    actionTypeLabel
                )
            } ?: run {
                context.getString(
                    R.string.Rule_ComputedDescription_UNKNOWN
                )
            }
        }

        else -> {
            context.getString(
                R.string.Rule_ComputedDescription_UNKNOWN
            )
        }
    }
}
