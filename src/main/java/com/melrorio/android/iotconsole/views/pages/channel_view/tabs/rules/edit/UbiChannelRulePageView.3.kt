package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFields
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.computedValueWithPreferencesAndField
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequencyPickerOption
import com.melrorio.android.iotconsole.entities.rule.enum_.AllOf
import com.melrorio.android.iotconsole.entities.rule.enum_.key
import com.melrorio.android.iotconsole.entities.rule.enum_.label
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.secondsToMinutes
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import java.util.Calendar
import java.util.Date

internal fun ruleForm(state: MutableState<UbiRuleDataForm>): UbiRuleDataForm {
    return state.value
}

internal fun ruleEditStep(state: MutableState<RuleEditStep>): RuleEditStep {
    return state.value
}

internal fun readInt(state: MutableState<Int>): Int {
    return state.value
}

internal fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Fills the rule form with the values of an existing rule.
private fun loadData(
    state: MutableState<UbiRuleDataForm>, context: Context, channel: UbiChannel, rule: UbiChannelRule) {
    // Set first because every later branch reads the form's ruleType, which falls back to NUMERIC
    // when the rule has none.
    ruleForm(state).ruleType.value = rule.ruleType ?: UbiChannelRuleType.NUMERIC
    ruleForm(state).ruleName.value = rule.ruleName ?: ""
    // Only NUMERIC rules with a delayed action frequency fill the minute field, and a non-Seconds
    // frequency clears it. A NUMERIC rule without a delay leaves frequencyForNumeric untouched.
    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC &&
        (rule.actionFrequency == UbiChannelRuleActionFrequency.ALWAYS_DELAYED ||
            rule.actionFrequency == UbiChannelRuleActionFrequency.CHANGE_ONLY_DELAYED)
    ) (rule.frequency as? UbiChannelRuleFrequncy.Seconds)?.apply {
        ruleForm(state).frequencyForNumeric.value = seconds.secondsToMinutes.string
    } ?: run {
        ruleForm(state).frequencyForNumeric.value = ""
    } else if (ruleForm(state).ruleType.value == UbiChannelRuleType.NO_DATA_CHECK) ruleForm(state).frequencyForNoDataCheck.value = rule.frequency
    else if (ruleForm(state).ruleType.value == UbiChannelRuleType.FIELD_NO_DATA_CHECK) ruleForm(state).frequencyForFieldNoDataCheck.value = rule.frequency

    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC) {
        // The field must be resolved here before the condition step below, which reads
        // fieldForNumeric to decide whether and how to convert the condition.
        ruleForm(state).fieldOptions = channel.availableFields
        ruleForm(state).fieldForNumeric.value = ruleForm(state).fieldOptions.firstOrNull { it.key == rule.field }
            ?: if (ruleForm(state).fieldOptions.size > 1) ruleForm(state).fieldOptions[0] else UbiChannelField.empty()
    } else if (ruleForm(state).ruleType.value == UbiChannelRuleType.FIELD_NO_DATA_CHECK) {
        ruleForm(state).fieldOptions = channel.availableFields
        ruleForm(state).fieldForFieldNoDataCheck.value = ruleForm(state).fieldOptions.firstOrNull { it.key == rule.field }
            ?: if (ruleForm(state).fieldOptions.size > 1) ruleForm(state).fieldOptions[0] else UbiChannelField.empty()
    } else if (ruleForm(state).ruleType.value == UbiChannelRuleType.STATUS_FIELD) {
        rule.field?.apply { ruleForm(state).fieldForStatusField.value = this }
    }

    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC) {
        // A criteria not offered in ruleCriteriaOptions, or a null one, falls back to GT.
        ruleForm(state).criteria.value = ruleForm(state).ruleCriteriaOptions.firstOrNull { it == rule.criteria }
            ?: UbiChannelRuleCriteria.GT
    } else if (rule.criteria != null) {
        ruleForm(state).criteria.value = rule.criteria
    }

    // Preset-only criteria keep the stored condition text as is. Other criteria are converted
    // through computedValueWithPreferencesAndField for the chosen field.
    if (ruleForm(state).ruleType.value == UbiChannelRuleType.NUMERIC) {
        if (rule.criteria?.isRequiredPresetOnly(context, channel, ruleForm(state).fieldForNumeric.value) == true)
            ruleForm(state).ruleCondition.value = rule.ruleCondition ?: ""
        else ruleForm(state).ruleCondition.value = rule.ruleCondition?.computedValueWithPreferencesAndField(
            context, ruleForm(state).fieldForNumeric.value
        ) ?: ""
    } else {
        ruleForm(state).ruleCondition.value = rule.ruleCondition ?: ""
    }

    // The options must be rebuilt for the loaded type before actionFrequency is picked from them.
    // An unmatched or null frequency falls back to CHANGE_ONLY.
    ruleForm(state).ruleActionFrequencyOptions = UbiChannelRuleActionFrequency.AllOf(ruleForm(state).ruleType.value)
    ruleForm(state).ruleActionFrequencyOptions2 = UbiChannelRuleActionFrequency.AllOf(ruleForm(state).ruleType.value).map {
        UbiChannelRuleActionFrequencyPickerOption(it, it.key, it.label)
    }
    ruleForm(state).actionFrequency.value = ruleForm(state).ruleActionFrequencyOptions.firstOrNull {
        it == rule.actionFrequency
    } ?: UbiChannelRuleActionFrequency.CHANGE_ONLY

    // Form slots are matched to the rule's slots by actionType, using the first match. Unmatched
    // slots keep their current values and enabled state.
    for (slot in ruleForm(state).actionSlots.value) {
        try {
            rule.actionSlots.first { it.actionType == slot.actionType }
        } catch (e: Exception) {
            null
        }?.apply {
            // A new map is assigned instead of mutating the existing one.
            ruleForm(state).actionSlotsEnabled = (ruleForm(state).actionSlotsEnabled.toMutableMap().apply {
                put(slot.actionType, true)
            })
            val slotIndex = ruleForm(state).actionSlots.value.indexOfFirst { it.actionType == slot.actionType }
            if (slotIndex != -1) {
                ruleForm(state).actionSlots.value[slotIndex].actionValue = (this.actionValue)
                ruleForm(state).actionSlots.value[slotIndex].actionSubValue = this.actionSubValue
            }
        }
    }

    // rStart and rEnd are minutes from midnight, and a null or 0 rEnd means 1440. The pair 0/1440
    // is the whole day and leaves the time window off.
    val rStart = rule.rStart ?: 0
    val rEnd = if ((rule.rEnd ?: 0) == 0) (1440) else (rule.rEnd ?: 0)

    if (!(rStart == 0 && rEnd == 1440)) {
        ruleForm(state).rStartEndEnabled.value = (true)
        // Turns minutes into a time today. For example, rStart 480 adds 28800 seconds, which gives
        // 08:00.
        ruleForm(state).rStart.value = (Calendar.getInstance().apply {
            this.time = Date().startOfDay
            add(Calendar.SECOND, rStart * 60)
        }.time)
        ruleForm(state).rEnd.value = (Calendar.getInstance().apply {
            this.time = Date().startOfDay
            add(Calendar.SECOND, rEnd * 60)
        }.time)
    }
    ruleForm(state).recoverAction.value = (rule.recoverAction?.bool ?: false)
}
